package com.milaren.servicebus.client;

/**
 * The kinds of job a service-bus client can request.
 */
public enum JobType {
    /** fetch the rows of a remote datasource */
    DATAFETCH
}
