/*
 * Stands in for S3 on local disk: each bucket is a directory under /tmp/td-hadoop/hive-test, and
 * each object is a file named by its URL-encoded key. Writes copy a stream into that file, and
 * reads return the whole file as a sequential multi-input stream. Listings rebuild keys by
 * decoding the file names into a sorted map, then filter them by prefix or by an open range. No
 * counters are reported, and shutdown has nothing to release.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.sequential.SequentialLoaderMultiInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Reporter;

public class LocalMockStorageBackend extends AbstractStorageBackend {
    public static final String DEFAULT_DIRNAME = "/tmp/td-hadoop/hive-test";

    private String dirName = DEFAULT_DIRNAME;

    public LocalMockStorageBackend(Configuration conf, Reporter reporter) {
        super(conf, reporter);
    }

    public void shutdown() {
    }

    // the files in the bucket by key, in key order as S3 lists them;
    // none when nothing was put in the bucket yet
    private static SortedMap<String, File> listFiles(File bucketDir) throws IOException {
        SortedMap<String, File> files = new TreeMap<String, File>();
        String[] fileNames = bucketDir.list();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                // Decoding turns the file name back into the key, so a key containing slashes,
                // stored as one flat file, is listed as it was put.
                files.put(URLDecoder.decode(fileName, "UTF-8"), new File(bucketDir, fileName));
            }
        }
        return files;
    }

    public void listFilesByPrefix(String bucketName, String prefix, ListFileCallback callback) throws IOException {
        File bucketDir = new File(dirName, bucketName);
        for (Map.Entry<String, File> e : listFiles(bucketDir).entrySet()) {
            String fileName = e.getKey();
            // Keys come from the sorted map, so the callback sees them in ascending order; the
            // size passed is the file length in bytes.
            if (fileName.startsWith(prefix)) {
                callback.run(fileName, e.getValue().length());
            }
        }
    }

    public void listFilesByRange(String bucketName, String begin, String end, ListFileCallback callback) throws IOException {
        File bucketDir = new File(dirName, bucketName);
        for (Map.Entry<String, File> e : listFiles(bucketDir).entrySet()) {
            String fileName = e.getKey();
            // Both bounds are exclusive, matching the S3 marker: with begin "a" and end "c", key
            // "b" is passed but "a" and "c" are not.
            if (begin.compareTo(fileName) < 0 && fileName.compareTo(end) < 0) {
                callback.run(fileName, e.getValue().length());
            }
        }
    }

    public MultiInputStream open(String bucketName, String key) throws IOException {
        return open(bucketName, key, false);
    }

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll) throws IOException {
        return open(bucketName, key, preferLoadAll, false);
    }

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll, boolean useBackgroundPrefetch) throws IOException {
        String fileName = URLEncoder.encode(key, "UTF-8");
        File file = new File(dirName + "/" + bucketName + "/" + fileName);
        // Both flags are ignored here; the file is read whole in sequence, with its length cast to
        // int for the loader.
        return new SequentialLoaderMultiInputStream(new FileInputStream(file), (int) file.length());
    }

    public void put(String bucketName, String key, InputStream stream, long size) throws IOException {
        File dir = new File(dirName + "/" + bucketName);
        // Creates the bucket directory on the first put; the size argument is not used, and the
        // stream is copied in 32 KiB chunks until it ends.
        dir.mkdirs();

        String fileName = URLEncoder.encode(key, "UTF-8");
        File file = new File(dir, fileName);

        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] b = new byte[32 * 1024];
            int len;
            while ((len = stream.read(b, 0, b.length)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
        } finally {
            out.close();
        }
    }

    public boolean delete(String bucketName, String key) throws IOException {
        String fileName = URLEncoder.encode(key, "UTF-8");
        File file = new File(dirName + "/" + bucketName + "/" + fileName);
        // Returns false, without throwing, when no file exists for the key.
        return file.delete();
    }
}
