/*
 * Carries the counters of a finished MapReduce job from a RunningJob into the Configuration as one
 * escaped string, then parses them back and reports them, and separately reports each archive file
 * the merge job writes. setJobCounters has to run on the same conf before reportMRCounters, or
 * reportMRCounters only logs a warning and returns. S3 counters are handed to
 * S3StorageBackend.reportCounters; every other non-zero counter goes into one fluentd record. Both
 * kinds of event go through log, which flushes the fluentd logger after each record.
 */
package com.telriza.hadoop.util;

import com.telriza.hadoop.storage.S3StorageBackend;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.RunningJob;
import org.fluentd.logger.FluentLogger;

public class EventReports {
    public static final Log LOG = LogFactory.getLog(EventReports.class.getName());

    /** counters of the finished job, set by KillJobOnShutdownJobRunner */
    static final String TD_CK_JOB_COUNTERS = "td.job.counters";

    /**
     * Stores the counters of the finished job into conf for reportMRCounters.
     * Never throws: failing to get the counters must not fail the job.
     */
    public static void setJobCounters(Configuration conf, RunningJob rj) {
        // Any exception from getCounters is caught below, so a job whose counters cannot be
        // fetched still finishes normally.
        try {
            Counters counters = rj.getCounters();
            // A null result leaves the key unset, and reportMRCounters then logs "no job counters
            // to report".
            if (counters != null) {
                // The escaped compact string is the form that Counters.fromEscapedCompactString
                // parses back in reportMRCounters.
                conf.set(TD_CK_JOB_COUNTERS, counters.makeEscapedCompactString());
            }
        } catch (Exception e) {
            LOG.warn("cannot get job counters: " + e);
        }
    }

    /**
     * Reports the counters of the job that just ran (see setJobCounters):
     * the S3 counters through S3StorageBackend.reportCounters, and the other
     * non-zero counters as one "worker.mr.counters" event.
     */
    public static void reportMRCounters(Configuration conf, String action) {
        String str = conf.get(TD_CK_JOB_COUNTERS);
        if (str == null) {
            LOG.warn("no job counters to report");
            return;
        }
        Counters counters;
        try {
            // A ParseException stops the report before anything is sent, so neither the S3
            // counters nor the event go out.
            counters = Counters.fromEscapedCompactString(str);
        } catch (ParseException e) {
            LOG.warn("cannot parse job counters: " + e);
            return;
        }

        // The S3 counters are reported before the record is built, and the loop below skips their
        // group, so they are not sent twice.
        S3StorageBackend.reportCounters(conf, counters, action);

        // The record holds action, job_id and user when they are set, then one entry per counter
        // keyed by its lowercased name; a later put with the same key replaces the earlier value.
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("action", action);
        String jobId = conf.get("td.worker.job.id");
        if (jobId != null) {
            record.put("job_id", jobId);
        }
        String user = conf.get("td.worker.user.id");
        if (user != null) {
            record.put("user", user);
        }
        // The group compared here is the one whose name equals the S3Counter enum's class name.
        String s3Group = S3StorageBackend.S3Counter.class.getName();
        for (Counters.Group group : counters) {
            if (group.getName().equals(s3Group)) {
                continue;
            }
            for (Counters.Counter counter : group) {
                // Zero-valued counters are left out, so the record holds only counters that
                // changed.
                if (counter.getCounter() != 0) {
                    record.put(counter.getName().toLowerCase(), counter.getCounter());
                }
            }
        }
        log("worker.mr", "counters", record);
    }

    /** Reports one archive file written by the merge job. */
    public static void reportMergeOutput(long mergeTime, String user,
            String database, String table, long size) {
        // One record per archive file: the merge time, the owner, the database, the table and the
        // file size.
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("time", mergeTime);
        record.put("user", user);
        record.put("database", database);
        record.put("table", table);
        record.put("size", size);
        log("worker.merge", "output", record);
    }

    private static void log(String tagPrefix, String label, Map<String, Object> record) {
        // Gets the fluentd logger for the tag prefix; each event is tagged with that prefix and
        // the label.
        FluentLogger flog = FluentLogger.getLogger(tagPrefix);
        try {
            flog.log(label, record);
        } finally {
            try {
                // The flush runs in finally, so a buffered record is still sent when log throws;
                // an IOException from flush is ignored so that reporting never fails its caller.
                flog.flush();
            } catch (IOException ex) {
                // ignore
            }
        }
    }
}
