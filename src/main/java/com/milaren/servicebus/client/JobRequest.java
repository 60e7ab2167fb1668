package com.milaren.servicebus.client;

/**
 * A job to be sent to the service bus, created by {@link JobClient#requestFor(JobType, String)}.
 */
public interface JobRequest {

    /**
     * Sets a named value to be sent with the job, e.g. "datasourceParameters".
     */
    void set(String key, Object value);
}
