package com.milaren.servicebus.client;

/**
 * Is told when a job added to a {@link JobClient} has been answered.
 */
public interface JobListener {

    /**
     * Called once per added job, on any thread.
     */
    void jobDone(JobReply reply);
}
