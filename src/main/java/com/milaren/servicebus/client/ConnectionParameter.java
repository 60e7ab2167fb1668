package com.milaren.servicebus.client;

/**
 * Where and how a service-bus client connects: scheme, host and port of the service bus,
 * the authentication key ("user:password") and the SSL truststore with its password.
 * Key, truststore and password may be null.
 */
public class ConnectionParameter {

    public final String scheme;
    public final String host;
    public final int port;
    public final String key;
    public final String trustStore;
    public final String password;

    public ConnectionParameter(String scheme, String host, int port, String key, String trustStore, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.key = key;
        this.trustStore = trustStore;
        this.password = password;
    }
}
