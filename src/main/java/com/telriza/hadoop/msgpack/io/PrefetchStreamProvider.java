/*
 * Wraps another provider and opens its streams ahead of time on a fixed number of background
 * threads. Each PrefetchThread holds at most one opened stream: it calls the inner openNext, parks
 * the result in its slot, and waits until a consumer takes it. openNext scans the threads
 * round-robin under the shared mutex, takes the first parked stream and wakes that thread to fetch
 * again, or else waits on the mutex. Once every thread is finished, openNext returns null or
 * rethrows the first recorded failure. Every path that holds both locks takes the mutex before a
 * thread's own lock. close stops all threads, closes any parked stream, then closes the inner
 * provider.
 */
package com.telriza.hadoop.msgpack.io;

import java.io.IOException;

public class PrefetchStreamProvider implements MultiInputStreamProvider {
    private MultiInputStreamProvider sp;
    private PrefetchThread[] threads;
    private Object mutex = new Object();
    /**
     * First failure from any thread, guarded by mutex; it stays null when threads end normally or
     * through close.
     */
    private Exception exception;
    /**
     * Index of the next thread to check, kept across calls so the scan rotates; guarded by mutex.
     */
    private int roundrobin;

    private class PrefetchThread extends Thread {
        MultiInputStream stream;
        boolean finished;

        @Override
        public void run() {
            try {
                // Loops until prefetch reports that this thread is finished.
                while (prefetch()) {
                    // repeat
                }
            } catch (RuntimeException e) {
                finish(e);
            } catch (IOException e) {
                finish(e);
            }
        }

        private boolean prefetch() throws IOException {
            synchronized (this) {
                // Waits while an untaken stream sits in the slot; openNext and finish wake it.
                while (stream != null) {
                    if (finished) {
                        return false;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (finished) {
                    return false;
                }
            }

            // Called outside any lock so a slow open does not block consumers, which means several
            // threads call the inner provider at once and it must allow concurrent calls.
            MultiInputStream s = sp.openNext();

            // The mutex is taken before this thread's lock, the same order used by openNext and
            // finish.
            synchronized (mutex) {
                synchronized (this) {
                    if (s == null) {
                        // Only this thread is marked finished; openNext keeps waiting for the
                        // others until each one is finished.
                        finished = true;
                        mutex.notifyAll();
                        return false;
                    }
                    // finish may have run while the stream was opening, so it is closed instead of
                    // parked.
                    if (finished) {
                        // abort
                        s.close();
                        return false;
                    }
                    this.stream = s;
                    mutex.notifyAll();
                    return true;
                }
            }
        }
    }

    public PrefetchStreamProvider(MultiInputStreamProvider sp, int concurrency) {
        this.sp = sp;
        // With a concurrency of 0 there are no threads, and openNext returns null at once because
        // its scan leaves allFinished true.
        this.threads = new PrefetchThread[concurrency];
        for (int i=0; i < concurrency; ++i) {
            PrefetchThread thread = threads[i] = new PrefetchThread();
            // Threads start here and begin opening streams before the first openNext call.
            thread.start();
        }
    }

    public MultiInputStream openNext() throws IOException {
        synchronized (mutex) {
            while (true) {
                boolean allFinished = true;
                for (int i=0; i < threads.length; ++i) {
                    // Example with 3 threads and roundrobin at 1: it checks thread 1 and moves to
                    // 2, then checks thread 2 and moves to 0; if thread 2 has a stream, the next
                    // call starts at thread 0.
                    PrefetchThread thread = threads[roundrobin];
                    roundrobin = (roundrobin + 1) % threads.length;
                    synchronized (thread) {
                        if (thread.stream != null) {
                            MultiInputStream s = thread.stream;
                            thread.stream = null;
                            // Wakes this thread from its wait in prefetch so it opens the next
                            // stream.
                            thread.notify();
                            return s;
                        }
                        if (!thread.finished) {
                            allFinished = false;
                        }
                    }
                }
                // True only when no stream was parked and every thread is finished.
                if (allFinished) {
                    if (exception != null) {
                        if (exception instanceof IOException) {
                            throw (IOException) exception;
                        } else {
                            // finish is only given an IOException, a RuntimeException or null, so
                            // this cast holds.
                            throw (RuntimeException) exception;
                        }
                    } else {
                        return null;
                    }
                }
                try {
                    // Woken by notifyAll in prefetch, when a stream is parked or a thread
                    // finishes, or in finish.
                    mutex.wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private void finish(Exception e) {
        synchronized (mutex) {
            // Keeps the first failure only; threads were already marked finished when it was
            // recorded.
            if (exception != null) {
                return;
            }
            exception = e;
            for (PrefetchThread thread : threads) {
                synchronized (thread) {
                    thread.finished = true;
                    thread.notify();
                }
            }
            mutex.notifyAll();
        }
    }

    public void close() throws IOException {
        finish(null);
        try {
            for (PrefetchThread thread : threads) {
                // A thread busy inside the inner openNext completes that call, sees finished,
                // closes the new stream and exits before join returns.
                thread.join();
                // Read after join, so the thread's last write to its slot is visible here.
                if (thread.stream != null) {
                    thread.stream.close();
                }
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Closed only after every thread has stopped, so none is still calling the inner provider.
        sp.close();
    }
}
