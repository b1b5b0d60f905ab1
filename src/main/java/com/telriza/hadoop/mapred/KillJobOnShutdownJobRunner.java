/*
 * Submits a MapReduce job and blocks until it ends, killing it if the JVM shuts down or the
 * waiting thread is interrupted first. run keeps the runner in a static field that a shutdown hook
 * reads. The hook is removed, and the field cleared, in a finally block once join returns or
 * throws. Because of that, a job that finished normally is never killed at exit.
 */
package com.telriza.hadoop.mapred;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;

public class KillJobOnShutdownJobRunner {
    private static final Log LOG = LogFactory.getLog(KillJobOnShutdownJobRunner.class);

    private static KillJobOnShutdownJobRunner target;

    public static void run(JobConf job) throws IOException {
        target = new KillJobOnShutdownJobRunner(job);
        Thread hook = new Thread() {
            @Override
            public void run() {
                // Copied to a local because run's finally block may null the field at the same
                // time.
                KillJobOnShutdownJobRunner t = target;
                if (t == null) {
                    return;
                }
                try {
                    LOG.info("killing job");
                    t.kill();
                } catch (Exception e) {
                    LOG.info("trying to kill job, caught: " + e);
                }
            }
        };
        try {
            Runtime.getRuntime().addShutdownHook(hook);
            target.join();
        } finally {
            target = null;
            Runtime.getRuntime().removeShutdownHook(hook);
        }
    }

    private JobConf job;
    private JobClient jc;
    private RunningJob rj;

    /**
     * The job is submitted here, so it is already running before the hook is registered.
     */
    KillJobOnShutdownJobRunner(JobConf job) throws IOException {
        this.job = job;
        jc = new JobClient(job);
        rj = jc.submitJob(job);
    }

    void join() throws IOException {
        try {
            // A false return means the job did not succeed; this becomes an IOException after
            // logging the failure info.
            if (!jc.monitorAndPrintJob(job, rj)) {
                LOG.info("Job Failed: " + rj.getFailureInfo());
                throw new IOException("Job failed!");
            }
            com.telriza.hadoop.util.EventReports.setJobCounters(job, rj);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, then kills the job so it does not keep running
            // unattended.
            Thread.currentThread().interrupt();
            kill();
            throw new InterruptedIOException("interrupted while waiting for the job");
        }
    }

    void kill() throws IOException {
        rj.killJob();
    }
}
