package com.milaren.servicebus.client;

/**
 * The answer of the service bus to a {@link JobRequest}.
 */
public interface JobReply {

    /**
     * The status the service bus answered this job with; get gives the reply's named values.
     */
    JobStatus getStatus();

    /**
     * @return the named value of the reply, e.g. "data"
     */
    Object get(String key);
}
