// Stand-in for MongoDB (the server of MongoAggregationSchemaResultHook): mongo-java-server's
// in-memory backend on 127.0.0.1, port 27017 or the one given; the data goes when it stops.
// Usage: java -cp <classpath of stubs/mongo/pom.xml> stubs/mongo/MongoServer.java [port]
public class MongoServer {
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new de.bwaldvogel.mongo.MongoServer(new de.bwaldvogel.mongo.backend.memory.MemoryBackend())
                .bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
