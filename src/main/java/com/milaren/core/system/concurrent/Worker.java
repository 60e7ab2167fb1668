/*
 * Runs submitted jobs on a fixed pool of background threads and keeps two jobs with the same ID
 * from running at once. submitToQueue drops any pending job with the same ID, appends the new one
 * to jobQueue and wakes the handlers. Each JobHandler loops forever: holding the jobQueue lock, it
 * polls the head or waits, claims the job by adding it to processQueue, then runs it outside the
 * lock. A job whose ID is already running goes back to the tail and is retried after a short
 * sleep. When a job ends, done removes it from processQueue and wakes waiting handlers. Access to
 * both queues is guarded by the jobQueue monitor.
 */
package com.milaren.core.system.concurrent;

import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Worker {
    private static final Logger logger = LoggerFactory.getLogger(Worker.class);
    /**
     * Result of one poll: Ready means the job was claimed in processQueue, Skip means a job with
     * that ID is running and this one was put back, Empty means nothing was pending.
     */
    private enum ProcessingStatus { Ready, Empty, Skip, Done }
    /**
     * Pairs a polled job with its outcome; id falls back to the text NULL when poll found no job.
     */
    private static class JobWrapper {
        private ProcessingStatus status = ProcessingStatus.Ready;
        private final Job job;
        private final String id;

        public JobWrapper(Job job) {
            this.job = job;
            id = job != null ? job.getID() : "NULL";
        }
    }

    /**
     * getID groups jobs: replaceIfQueued keeps at most one pending job per ID, and poll lets at
     * most one job per ID run.
     */
    public static abstract class Job {
        public abstract  String getID();
        public abstract void handle();

        // Jobs with the same ID should be considered the same.
        @Override
        public final int hashCode() { return  getID().hashCode(); }
    }

    /**
     * Core count less one, but at least one: 8 cores give 7 threads, while 2 cores or 1 core give
     * 1.
     */
    private static int createThreadPoolCount() {
        final int result = Runtime.getRuntime().availableProcessors();
        return result <= 1 ? 1:result - 1; // Ensure we keep one core free.
    }

    // There will be one thread per core, less one core to maintain a useable desktop environment.
    private final ExecutorService worker = Executors.newFixedThreadPool(createThreadPoolCount());

    // The process queue is used to ensure that any duplicated jobs are not executed together.
    private final Queue<Job> processQueue = new LinkedBlockingQueue<>();

    // The job queue is a synchronised queue of all jobs that are waiting to be submitted to the processing queue.
    private final Queue<Job> jobQueue = new LinkedBlockingQueue<>();

    /**
     * While false, printThreadDebugInfo logs nothing.
     */
    private boolean verboseLogging = false;

    /**
     * Submits one endless JobHandler per pool thread, so each thread of the fixed pool runs a
     * polling loop.
     */
    public Worker() {
        // Start, then sit idle by waiting for new jobs.
        for(int i = 0; i < createThreadPoolCount(); i++) {
            worker.execute(new JobHandler(i));
        }
    }

    /**
     * The prefix is BG plus the handler number, e.g. BG0-; the thread is renamed BG0-Idle while
     * waiting and BG0- plus the job ID while working.
     */
    private class JobHandler implements Runnable {
        private final String workerPrefix;
        private JobHandler(int number) {
            workerPrefix = "BG" + number + "-";
        }

        /**
         * Backoff counter for this handler's consecutive skips; it is reset when a job is claimed.
         */
        int times = 0;
        public void run() {
            while (true) {
                // Retrieve the latest job and execute it.
                JobWrapper jobWrapper = null;
                // Polling and waiting share the jobQueue monitor, so a notifyAll from
                // submitToQueue or done cannot slip in between the empty check and wait.
                synchronized (jobQueue) {
                    jobWrapper = poll(workerPrefix);
                    // poll always returns a wrapper, so this loops until a job is claimed or put
                    // back as Skip; an interrupt during wait is ignored and leads to another poll.
                    while (jobWrapper == null || jobWrapper.status == ProcessingStatus.Empty) {
                        try {
                            Thread.currentThread().setName(workerPrefix + "Idle");
                            jobQueue.wait();
                        } catch (InterruptedException e) {
                            // nothing
                        }

                        // Get the next element to process.
                        jobWrapper = poll(workerPrefix);
                    }
                }

                // The lock is released by now, so other handlers can poll and submitters can add
                // while this job runs.
                switch (jobWrapper.status) {
                    case Skip:
                        {
                            // Nothing to execute here, so let's wait and try again.
                            printThreadDebugInfo(String.format("Skipping job %s", jobWrapper.job.getID()));

                            // TODO: Should probably clear the queue if the process doesn't complete after a few attempts.
                            if(times > 10) {
                                times = 10;
                            }

                            // Sleeps 10 ms per consecutive skip, capped at 100 ms: times 0 sleeps
                            // 0 and times 3 sleeps 30, while from times 11 on it is first reset to
                            // 10.
                            try {
                                Thread.sleep(10*times);
                            } catch (InterruptedException e) {
                                // An interrupt here ends this handler; poll already put the
                                // skipped job back on jobQueue, so it stays pending for the other
                                // handlers.
                                logger.error(DebugController.THREAD, String.format("Job was interrupted - caused by: %s", e.getMessage()), e);
                                logger.info(DebugController.THREAD, "Cancelling job: {}", jobWrapper.job.getID());
                                return;
                            }
                            times++;
                            continue;
                        }
                    case Done:
                        {
                            printThreadDebugInfo(String.format("Job '%s' was already DONE", jobWrapper.job.getID()));
                        }
                        break;
                    case Empty:
                        {
                            // The queue is empty, so close the thread.
                            logger.debug(DebugController.THREAD, "Queue was empty.");
                            return;
                        }
                    case Ready:
                        {
                            // Execute the job.
                            logger.info(DebugController.THREAD, "Executing job: {}", jobWrapper.job.getID());
                            times = 0;
                            // A RuntimeException from the job is logged and the loop goes on; done
                            // runs in finally so the ID always leaves processQueue and put-back
                            // duplicates can be claimed.
                            try {
                                jobWrapper.job.handle();
                            } catch (RuntimeException e) {
                                logger.error(DebugController.THREAD, String.format("Job failed - caused by: %s", e.getMessage()), e);
                            } finally {
                                Worker.this.done(jobWrapper.job);
                            }
                            logger.info(DebugController.THREAD, "Executed job: {}", jobWrapper.job.getID());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Looks only at pending jobs in jobQueue, not at running ones in processQueue, and also wakes
     * waiting handlers.
     */
    public boolean isQueued(String id) {
        synchronized (jobQueue) {
            jobQueue.notifyAll();
            return jobQueue.stream().anyMatch(j -> (j != null && j.getID().equals(id)));
        }
    }

    /**
     * Removes every pending job with the same ID, then appends the new instance at the tail; e.g.
     * pending [A, B] plus a new A gives [B, A].
     */
    private void replaceIfQueued(Job job) {
        synchronized (jobQueue) {
            final String jobId = job.getID();
            if(jobQueue.removeIf(j -> (j != null && j.getID().equals(jobId)))) {
                jobQueue.add(job);
                printThreadDebugInfo(String.format("Replacing job %s", jobId));
            } else {
                jobQueue.add(job);
                printThreadDebugInfo(String.format("Adding job %s", jobId));
            }
            jobQueue.notifyAll();
        }
    }

    /**
     * Linear scan of running jobs by ID; poll already holds the reentrant jobQueue lock when it
     * calls this.
     */
    private boolean isProcessing(String id) {
        synchronized (jobQueue) {
            return  processQueue.stream().anyMatch(j -> j.getID().equals(id));
        }
    }

    /**
     * remove compares with equals, which Job does not override, so exactly the instance that poll
     * claimed is taken out.
     */
    private void done(Job job) {
        synchronized (jobQueue) {
            processQueue.remove(job);
            printThreadDebugInfo(String.format("Completed job %s", job.getID()));
            jobQueue.notifyAll();
        }
    }

    /**
     * The ID check and the claim into processQueue happen under one lock, so two handlers cannot
     * claim the same ID.
     */
    private JobWrapper poll(String workerPrefix) {
        synchronized (jobQueue) {

            Job job = jobQueue.poll();
            JobWrapper jobWrapper = new JobWrapper(job);

            if (job == null) {
                // The queue is empty.
                jobWrapper.status = ProcessingStatus.Empty;
            } else {
                if(!isProcessing(job.getID())) {
                    Thread.currentThread().setName(workerPrefix + jobWrapper.id);
                    processQueue.add(job);
                    jobWrapper.status = ProcessingStatus.Ready;
                    printThreadDebugInfo(String.format("Processing job %s", job.getID()));
                } else {
                    // The job is already being processed. Simply place the job at the end of the queue.
                    jobQueue.add(job);
                    jobWrapper.status = ProcessingStatus.Skip;
                }
            }
            return jobWrapper;
        }
    }

    /**
     * Holds jobQueue so the message and both queue dumps show one consistent snapshot.
     */
    private void printThreadDebugInfo(String message) {
        // If verbose logging isn't required, don't print anything.
        if(!verboseLogging) {
            return;
        }

        synchronized (jobQueue) {
            logger.info(DebugController.THREAD, message);
            logger.info(DebugController.THREAD, "Jobs queued:     {}", collectionAsString(jobQueue));
            logger.info(DebugController.THREAD, "Jobs processing: {}\n", collectionAsString(processQueue));
        }
    }

    /**
     * Joins IDs as "[ a , b ]".
     */
    private static String collectionAsString(Collection<Job> jobs) {
        return jobs
                .stream()
                .map(j -> j.getID())
                .collect(Collectors.joining(" , ", "[ ", " ]"));
    }

    /**
     * Synchronized on the Worker so submitters go one at a time; job must be non-null since getID
     * is called at once.
     */
    public synchronized void submitToQueue(final Job job) {
        logger.debug(DebugController.SUBIN, "Submitting job '{}' for worker.", job.getID());
        replaceIfQueued(job);
        synchronized (jobQueue) {
            jobQueue.notifyAll();
        }
        logger.debug(DebugController.SUBOUT, "Submitted job '{}' for worker.", job.getID());
    }
}
