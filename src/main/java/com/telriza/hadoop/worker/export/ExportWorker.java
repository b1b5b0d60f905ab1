/*
 * Command-line entry that configures and runs the export MapReduce job. It takes exactly six
 * positional arguments after the generic Hadoop options. It stores the user, database, table,
 * clamped time range and bucket name in the job configuration, and sets the export input format,
 * mapper, reducer and a null output format. It then runs the job through
 * KillJobOnShutdownJobRunner and reports its MapReduce counters under the export label.
 */
package com.telriza.hadoop.worker.export;

import com.telriza.hadoop.mapred.KillJobOnShutdownJobRunner;
import com.telriza.hadoop.msgpack.ArrayValueWritable;
import com.telriza.hadoop.util.EventReports;
import com.telriza.hadoop.util.TDUtil;
import com.telriza.hadoop.worker.merge.LogMergeJob;
import com.telriza.hadoop.worker.merge.NullOutputFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.GenericOptionsParser;

public class ExportWorker {
    static final String TD_CK_USER_NAME = "td.export.user";
    static final String TD_CK_DATABASE_NAME = "td.export.database";
    static final String TD_CK_TABLE_NAME = "td.export.table";
    static final String TD_CK_FROMLOG_TIME = "td.export.fromlog.time";
    static final String TD_CK_TOLOG_TIME = "td.export.tolog.time";
    static final String TD_CK_BUCKET_NAME = "td.s3.export.bucket";

    /**
     * The user, database and table are stored under td.storage keys, while the times and bucket
     * use the td.export constants above.
     */
    static void setUserName(Configuration conf, String userName) {
        conf.set("td.storage.user", userName);
    }

    static void setDatabaseName(Configuration conf, String databaseName) {
        conf.set("td.storage.database", databaseName);
    }

    static void setTableName(Configuration conf, String tableName) {
        conf.set("td.storage.table", tableName);
    }

    static void setFromLogTime(Configuration conf, long fromLogTime) {
        conf.setLong(TD_CK_FROMLOG_TIME, fromLogTime);
    }

    static void setToLogTime(Configuration conf, long toLogTime) {
        conf.setLong(TD_CK_TOLOG_TIME, toLogTime);
    }

    static void setBucketName(Configuration conf, String bucketName) {
        conf.set(TD_CK_BUCKET_NAME, bucketName);
    }

    public static void main(String[] args) throws Exception {
        // Passing a class lets Hadoop find the jar that contains it, which is shipped with the
        // job.
        JobConf conf = new JobConf(LogMergeJob.class);
        conf.setJobName("ExportJob");

        // parse and set arguments
        GenericOptionsParser op = new GenericOptionsParser(conf, args);
        conf = (JobConf) op.getConfiguration();
        args = op.getRemainingArgs();

        // check args and usage
        if (args.length != 6) {
            GenericOptionsParser.printGenericCommandUsage(System.out);
            System.out.println("Usage: ExportJob <userName>");
            System.out.println("Usage: ExportJob <databaseName>");
            System.out.println("Usage: ExportJob <tableName>");
            System.out.println("Usage: ExportJob <fromLogTime>");
            System.out.println("Usage: ExportJob <toLogTime>");
            System.out.println("Usage: ExportJob <bucketName>");
            // Exits with status 1 unless exactly six arguments remain; each usage line names one
            // positional argument in order.
            System.exit(1);
        }

        setUserName(conf, args[0]);
        setDatabaseName(conf, args[1]);
        setTableName(conf, args[2]);

        // clamp times to [0, 9999-12-31T23:59:59Z]
        long fromTime = Long.parseLong(args[3]);
        // Out-of-range times are clamped rather than rejected; for example, -5 becomes 0 and any
        // value above TDUtil.MAX_LOG_TIME becomes that maximum. Long.parseLong still throws on
        // non-numeric input.
        if (TDUtil.MAX_LOG_TIME < fromTime) {
            fromTime = TDUtil.MAX_LOG_TIME;
        } else if (fromTime < 0) {
            fromTime = 0;
        }
        setFromLogTime(conf, fromTime);

        long toTime = Long.parseLong(args[4]);
        if (TDUtil.MAX_LOG_TIME < toTime) {
            toTime = TDUtil.MAX_LOG_TIME;
        } else if (toTime < 0) {
            toTime = 0;
        }
        setToLogTime(conf, toTime);
        setBucketName(conf, args[5]);

        // for Mapper
        conf.setInputFormat(ExportInputFormat.class);

        // for Reducer
        conf.setOutputFormat(NullOutputFormat.class);

        // for Mapper
        conf.setMapperClass(ExportJob.Map.class);
        // These types match what ExportJob.Map collects, so the shuffle can deserialize its
        // output.
        conf.setMapOutputKeyClass(ExportKey.class);
        conf.setMapOutputValueClass(ArrayValueWritable.class);

        // for Reducer
        conf.setReducerClass(ExportJob.Reduce.class);
        // The reducer uploads directly to export storage and never collects output, so these Text
        // classes only complete the job setup.
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);

        KillJobOnShutdownJobRunner.run(conf);
        // Counters are reported only after the runner returns; if the run throws, this step is
        // skipped.
        EventReports.reportMRCounters(conf, "export");
    }
}
