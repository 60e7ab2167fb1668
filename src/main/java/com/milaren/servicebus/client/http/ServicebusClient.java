/*
 * Sends queued service-bus jobs over HTTP and gives each job's listener a reply built from the
 * response. addJob queues requests under the client's lock, and execute empties the queue before
 * posting each job. send looks up the modelled job definition, writes the request as XML and posts
 * it without waiting. When the exchange ends, the HTTP client's callback passes the response or
 * failure through toReply to the listener. Reply XML is parsed with DFParser and read recursively
 * into maps, lists and strings.
 */
package com.milaren.servicebus.client.http;

import com.milaren.reader.DFParser;
import com.milaren.reader.Tag;
import com.milaren.servicebus.client.ConnectionParameter;
import com.milaren.servicebus.client.JobClient;
import com.milaren.servicebus.client.JobListener;
import com.milaren.servicebus.client.JobReply;
import com.milaren.servicebus.client.JobRequest;
import com.milaren.servicebus.client.JobStatus;
import com.milaren.servicebus.client.JobType;
import com.milaren.servicebus.client.RemoteJobDefinition;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service-bus client over HTTP, loaded by name by the Manager when the model has a &lt;servicebus&gt;.
 * <p>
 * Each job is POSTed as XML to scheme://host:port followed by the address of its modelled job
 * (&lt;job id address&gt;), with the authentication key as HTTP basic authentication. The request is
 * <pre>
 * &lt;job type="DATAFETCH" id="J"&gt;
 *   &lt;map key="parameters"&gt;&lt;entry key="k" value="v"/&gt;&lt;/map&gt;   (the modelled default parameters)
 *   &lt;map key="datasourceParameters"&gt;...&lt;/map&gt;                (each value set on the request)
 * &lt;/job&gt;
 * </pre>
 * and the reply is {@code <reply status="OK|ERROR">} with its named values, e.g. {@code <map key="data">}.
 * Values are {@code <entry key value/>} (a string), {@code <map key>} (a map of named values) or
 * {@code <list key>} (a list of unnamed values). Every job gets exactly one reply: a failed or timed-out
 * request gives an ERROR reply whose data holds the "cause".
 */
public class ServicebusClient implements JobClient {

    private static final Logger logger = LoggerFactory.getLogger(ServicebusClient.class);

    private final ConnectionParameter connection;
    private final Map<String, RemoteJobDefinition> jobs;
    private final long timeout;
    private final HttpClient httpClient;

    private final List<QueuedJob> queue = new ArrayList<>();

    /**
     * The raw jobs map is taken as job ids mapped to definitions without a check; its entries are
     * only cast when send looks one up.
     */
    @SuppressWarnings("unchecked")
    public ServicebusClient(ConnectionParameter connection, Map jobs, Long timeout)
            throws IOException, GeneralSecurityException {
        this.connection = connection;
        this.jobs = jobs;
        this.timeout = timeout;
        // The same number of seconds bounds the connection here and each response in send, so 30
        // allows 30 s to connect and 30 s per reply.
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout));
        // Without a truststore the builder keeps the JDK's default SSL context.
        if (connection.trustStore != null) {
            builder.sslContext(sslContext(connection.trustStore, connection.password));
        }
        this.httpClient = builder.build();
    }

    private static SSLContext sslContext(String trustStore, String password)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // try-with-resources closes the file even if load throws; a null password loads the store
        // without checking its integrity.
        try (InputStream in = new FileInputStream(trustStore)) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the trust managers come from the truststore; the nulls leave key managers and the
        // random source to the provider defaults.
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    @Override
    public JobRequest requestFor(JobType type, String jobId) {
        return new HttpJobRequest(type, jobId);
    }

    @Override
    public synchronized void addJob(JobRequest request, JobListener listener) {
        // The cast requires a request made by requestFor on this class; any other JobRequest
        // throws ClassCastException.
        queue.add(new QueuedJob((HttpJobRequest) request, listener));
    }

    @Override
    public void execute() {
        List<QueuedJob> toSend;
        // The queue is copied and cleared under the lock, and the jobs are sent outside it, so
        // addJob is not blocked while sending. Jobs added during execute wait for the next call.
        synchronized (this) {
            toSend = new ArrayList<>(queue);
            queue.clear();
        }
        for (QueuedJob job : toSend) {
            send(job);
        }
    }

    @Override
    public long timeout() {
        return timeout;
    }

    private void send(QueuedJob job) {
        // An unknown job id is answered at once on the calling thread, and nothing is sent.
        RemoteJobDefinition definition = jobs.get(job.request.jobId);
        if (definition == null) {
            job.listener.jobDone(HttpJobReply.error("No job '" + job.request.jobId + "' in the model's servicebus"));
            return;
        }
        // The definition's path is appended right after the port, so it must begin with a slash to
        // form a valid URI.
        URI uri = URI.create(connection.scheme + "://" + connection.host + ":" + connection.port + definition.path);
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(timeout))
                .header("Content-Type", "application/xml; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(job.request.toXML(definition), StandardCharsets.UTF_8));
        if (connection.key != null) {
            // Basic authentication sends the Base64 of the key's UTF-8 bytes, the "user:password"
            // form the scheme expects.
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(connection.key.getBytes(StandardCharsets.UTF_8)));
        }
        logger.debug("Sending job '{}' to {}", job.request.jobId, uri);
        // sendAsync returns at once, so jobDone runs later on an HTTP client thread, both on
        // success and on failure.
        httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, failure) -> job.listener.jobDone(toReply(uri, response, failure)));
    }

    private static JobReply toReply(URI uri, HttpResponse<String> response, Throwable failure) {
        // The failure is checked first because the response is null when the request failed.
        if (failure != null) {
            return HttpJobReply.error("Service bus at " + uri + " not reached: " + failure);
        }
        // Only status 200 is read as a reply; any other code, including other 2xx codes, becomes
        // an ERROR reply.
        if (response.statusCode() != 200) {
            return HttpJobReply.error("Service bus at " + uri + " answered HTTP " + response.statusCode());
        }
        try {
            // A malformed body or a missing or unknown status throws IOException here, which is
            // turned into an ERROR reply so the listener is still called.
            return HttpJobReply.parse(response.body());
        } catch (IOException e) {
            return HttpJobReply.error("Unreadable reply from " + uri + ": " + e.getMessage());
        }
    }

    private static final class QueuedJob {
        final HttpJobRequest request;
        final JobListener listener;

        QueuedJob(HttpJobRequest request, JobListener listener) {
            this.request = request;
            this.listener = listener;
        }
    }

    /** A job and the values set on it. */
    private static final class HttpJobRequest implements JobRequest {
        private final JobType type;
        private final String jobId;
        /**
         * Insertion order decides the order of the sub tags; setting a key again replaces its
         * value but keeps its first position.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        HttpJobRequest(JobType type, String jobId) {
            this.type = type;
            this.jobId = jobId;
        }

        @Override
        public void set(String key, Object value) {
            values.put(key, value);
        }

        String toXML(RemoteJobDefinition definition) {
            Tag tag = Tag.createTag("job");
            tag.setParameter("type", type.name());
            tag.setParameter("id", jobId);
            // The modelled parameters always come first, so a value set under the key "parameters"
            // adds a second map with that key.
            tag.addSubTag(valueTag("parameters", definition.parameters));
            for (Map.Entry<String, Object> each : values.entrySet()) {
                tag.addSubTag(valueTag(each.getKey(), each.getValue()));
            }
            return tag.toXML();
        }

        /**
         * Maps become map tags with keyed children and lists become list tags with unkeyed
         * children. Anything else becomes an entry holding String.valueOf, so a null value is
         * written as the text "null".
         */
        private static Tag valueTag(String key, Object value) {
            Tag tag;
            if (value instanceof Map) {
                tag = Tag.createTag("map");
                for (Map.Entry<?, ?> each : ((Map<?, ?>) value).entrySet()) {
                    tag.addSubTag(valueTag(String.valueOf(each.getKey()), each.getValue()));
                }
            } else if (value instanceof List) {
                tag = Tag.createTag("list");
                for (Object each : (List<?>) value) {
                    tag.addSubTag(valueTag(null, each));
                }
            } else {
                tag = Tag.createTag("entry");
                tag.setParameter("value", String.valueOf(value));
            }
            // List items pass a null key and get no key attribute.
            if (key != null) {
                tag.setParameter("key", key);
            }
            return tag;
        }

        @Override
        public String toString() {
            return type + " job '" + jobId + "' " + values;
        }
    }

    /** The status and named values of a reply. */
    private static final class HttpJobReply implements JobReply {
        private final JobStatus status;
        private final Map<String, Object> values;

        private HttpJobReply(JobStatus status, Map<String, Object> values) {
            this.status = status;
            this.values = values;
        }

        /**
         * The values have the same shape a parsed reply gives, so get("data") returns a map whose
         * "cause" is the message.
         */
        static HttpJobReply error(String cause) {
            logger.debug("Service bus job failed: {}", cause);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("cause", cause);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("data", data);
            return new HttpJobReply(JobStatus.ERROR, values);
        }

        static HttpJobReply parse(String xml) throws IOException {
            Tag root = new DFParser(new StringReader(xml), "ServicebusReply").parse();
            JobStatus status;
            try {
                // A missing status is logged by getParameter and makes valueOf throw
                // NullPointerException. An unknown name throws IllegalArgumentException, and
                // matching is case-sensitive, so "ok" is rejected.
                status = JobStatus.valueOf(root.getParameter("status", true));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new IOException("no valid status in " + root.getName());
            }
            return new HttpJobReply(status, readMap(root));
        }

        private static Map<String, Object> readMap(Tag tag) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Children are keyed by their key attribute. A repeated key keeps the last value, and
            // a child without a key is stored under the null key.
            for (Tag each : tag) {
                map.put(each.getParameter("key"), readValue(each));
            }
            return map;
        }

        private static Object readValue(Tag tag) {
            if (tag.nameIs("map")) {
                return readMap(tag);
            }
            if (tag.nameIs("list")) {
                List<Object> list = new ArrayList<>();
                for (Tag each : tag) {
                    list.add(readValue(each));
                }
                return list;
            }
            // An entry, or a tag with any other name, yields its value attribute, which is null
            // when absent.
            return tag.getParameter("value");
        }

        @Override
        public JobStatus getStatus() {
            return status;
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public String toString() {
            return status + " " + values;
        }
    }
}
