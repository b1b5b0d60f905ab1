// Stand-in for the `hive` launcher of a Hive 0.8.1 installation (bin/hive): starts Hive's own
// CliDriver after making its metastore (DataNucleus 2.0.3) accept Java 17, which it reads as a
// Java older than 1.5 from "java.version". Run as a source file: java -cp CP HiveCli.java ARGS
public class HiveCli {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.version", "1.8.0");
        org.apache.hadoop.hive.cli.CliDriver.main(args);
    }
}
