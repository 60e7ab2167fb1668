package com.milaren.servicebus.client;

/**
 * Client side of the service bus: creates job requests, collects them and sends them.
 */
public interface JobClient {

    /**
     * @param type  the kind of job
     * @param jobId the id of a modelled job ({@link RemoteJobDefinition})
     * @return a new request for that job
     */
    JobRequest requestFor(JobType type, String jobId);

    /**
     * Queues the request; the listener gets the reply once the job is done.
     */
    void addJob(JobRequest request, JobListener listener);

    /**
     * Sends the queued jobs.
     */
    void execute();

    /**
     * @return how long to wait for a reply, in seconds
     */
    long timeout();
}
