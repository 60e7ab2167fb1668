package com.milaren.servicebus.client;

/**
 * Outcome of a service-bus job, as reported by its {@link JobReply}.
 */
public enum JobStatus {
    OK,
    /** the job failed; the reply data holds the "cause" */
    ERROR
}
