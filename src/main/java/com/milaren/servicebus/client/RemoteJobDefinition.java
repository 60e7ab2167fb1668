package com.milaren.servicebus.client;

import java.util.Map;

/**
 * A job the service bus offers, as modelled in &lt;servicebus&gt;&lt;job id address&gt;: its id,
 * the address (path) it is run at and its default parameters.
 */
public class RemoteJobDefinition {

    public final String path;
    public final Map<String, String> parameters;

    /**
     * The id is not stored; only path and parameters are kept.
     */
    public RemoteJobDefinition(String id, String path, Map<String, String> parameters) {
        this.path = path;
        // The map is kept by reference, so later changes by the caller show here.
        this.parameters = parameters;
    }
}
