/*
 * Builds servicebus connection settings from a Tag. Builder reads the scheme, host, port and
 * timeout attributes, then walks the subtags: each job tag becomes a RemoteJobDefinition keyed by
 * its id, authentication sets the key, and ssl sets the truststore and password. build() passes
 * the builder to the private constructor, which copies everything into public final fields of a
 * SYSTEM_SERVICEBUS subdata.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;
import com.milaren.servicebus.client.RemoteJobDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServicebusData extends SystemData.SystemSubData {

    public static class Builder implements com.milaren.util.Builder<ServicebusData> {
        private
        String scheme;
        private
        String host;
        private
        int port;
        private
        String key;
        private
        String trustStore;
        private
        String password;
        private Map<String, RemoteJobDefinition> jobs = new HashMap<>();
        private
        long timeout;

        public Builder(Tag t) {
            // The scheme defaults to "http" and the timeout to "5"; port and timeout go through
            // parseInt/parseLong, which throw NumberFormatException on a non-numeric or absent
            // value.
            scheme = t.getParameter("scheme", "http");
            host = t.getParameter("host", true);
            port = Integer.parseInt(t.getParameter("port", true));
            timeout = Long.parseLong(t.getParameter("timeout", "5")); // 5 as default
            
            // Subtags with other names are ignored; if authentication or ssl appears twice, the
            // last one's values win.
            for (Tag subTag : t) {
            	if(subTag.nameIs("job"))
            		parseJob(subTag);
            	if(subTag.nameIs("authentication"))
            		parseAuthentication(subTag);
            	if(subTag.nameIs("ssl"))
            		parseSsl(subTag);
            }
        }


        private
        void parseJob(Tag t) {
            String id = t.getParameter("id", true);
            String path = t.getParameter("address", true);

            // With no parameters subtag, the job gets Collections.emptyMap(), which cannot be
            // modified.
            Map<String, String> parameters = parseParameters(t.getSubtag("parameters"));

            // A repeated job id replaces the earlier definition in the map.
            this.jobs.put(id, new RemoteJobDefinition(id, path, parameters));
        }


        private
        void parseAuthentication(Tag t) {
            key = t.getParameter("key", true);
        }


        private
        void parseSsl(Tag t) {
            trustStore = t.getParameter("truststore", true);
            password = t.getParameter("password", true);
        }


        private
        Map<String, String> parseParameters(Tag t) {
            if (t == null) {
                return Collections.emptyMap();
            }

            Map<String, String> parameters = new HashMap<>();
            for (Tag subTag : t) {
            	// Only parameter subtags count; a repeated key keeps the last value.
            	if(subTag.nameIs("parameter")) {
	                String key = subTag.getParameter("key", true);
	                String value = subTag.getParameter("value", true);
	
	                parameters.put(key, value);
            	}
            }

            return parameters;
        }


        @Override
        public
        ServicebusData build() {
            return new ServicebusData(this);
        }

    }

    /** The scheme, host and port as given in the dataset */
    public final String scheme;
    public final String host;
    public final int port;

    /**
     * Key attribute of the <authentication> tag, e.g. <authentication key="user:password"/>
     *
     * */
    public final String key;

    /** truststore name and password as given in the dataset
     * e.g. <ssl truststore="truststore.jks" password="secret" /> */
    public final String trustStore;
    public final String password;

    /** Timeout as given in the settings */
    public final long timeout;

    /** Job definitions mapped by their job id */
    public final Map<String, RemoteJobDefinition> jobs;


    private ServicebusData(Builder b) {
        super(Proto.SYSTEM_SERVICEBUS,"servicebus");

        this.scheme = b.scheme;
        this.host = b.host;
        this.port = b.port;

        //Authenticate
        this.key=b.key;

        //SSL
        this.trustStore=b.trustStore;
        this.password=b.password;

        // Job data
        this.jobs = b.jobs;

        this.timeout = b.timeout;
    }

}
