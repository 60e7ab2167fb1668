package com.milaren.vbis.client;

import com.milaren.core.api.Manager;
import com.milaren.core.system.ResultReporter;
import com.milaren.core.system.io.ActionContext;
import com.milaren.core.system.io.RemoteIO;
import com.milaren.vbis.client.proto.ServerData;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection to the VBIS server, built by the Manager as its RemoteIO when the model has a
 * &lt;system&gt;&lt;server&gt; (see {@link ServerData}) and "vbisclient" is not false.
 * <p>
 * Requests are HTTP POSTs to scheme://host:port, each carrying this client's session id in the header
 * {@value #SESSION_HEADER}; the server keeps the state of the session:
 * <ul>
 * <li>{@code /calculate?action=A} with the options as body: the server's calculation (or data fetch) A; the
 * body of the answer is the result.</li>
 * <li>{@code /clear}: the server forgets the state of the session.</li>
 * </ul>
 * Every wait is bounded by the server's timeout. Offline, nothing is sent.
 */
public class VbisSaveLoadController implements RemoteIO {

    private static final Logger logger = LoggerFactory.getLogger(VbisSaveLoadController.class);

    public static final String SESSION_HEADER = "X-Vbis-Session";

    private final boolean offline;
    private final ServerData server;
    private final HttpClient httpClient;
    private final String session = UUID.randomUUID().toString();

    public VbisSaveLoadController(Manager manager, Boolean offline) {
        this.offline = offline;
        this.server = (ServerData) manager.getDatamgr().getSystemData().getServerData();
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(server.timeout)).build();
        logger.info("VBIS server {}://{}:{}{}", server.scheme, server.host, server.port, this.offline ? " (offline)" : "");
    }

    /**
     * Runs the action on the server and waits for its answer, which the reporter then gets; a failed request
     * reports null.
     */
    @Override
    public synchronized void calculateOnServer(ResultReporter reporter, String action, String options) {
        if (offline) {
            logger.warn("Offline: the action '{}' is not run on the VBIS server", action);
            reporter.reportResult(null);
            return;
        }
        String result = null;
        try {
            result = post("/calculate?action=" + URLEncoder.encode(action, StandardCharsets.UTF_8), options);
        } catch (IOException e) {
            logger.error("The action '{}' failed on the VBIS server: {}", action, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while waiting for the action '{}' on the VBIS server", action);
        }
        reporter.reportResult(result);
    }

    @Override
    public synchronized void clearVbisState() {
        if (offline) {
            return;
        }
        try {
            post("/clear", "");
        } catch (IOException e) {
            logger.error("Could not clear the state on the VBIS server: {}", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while clearing the state on the VBIS server");
        }
    }

    private String post(String path, String body) throws IOException, InterruptedException {
        URI uri = URI.create(server.scheme + "://" + server.host + ":" + server.port + path);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(server.timeout))
                .header("Content-Type", "application/xml; charset=UTF-8")
                .header(SESSION_HEADER, session)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) {
            throw new IOException(uri + " answered HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    @Override
    public void executeWithDialog(Component parent, String request, ActionContext action) {
        logger.warn("Configuration requests are not supported by this VBIS client: {}", request);
    }

    @Override
    public void loadOnStart(String vboId, String version, boolean dropSavedChanges) {
        logger.warn("Loading a configuration from the VBIS server is not supported by this client: {} {}", vboId, version);
    }

    @Override
    public void execute(String request, ActionContext action) {
        logger.warn("Configuration requests are not supported by this VBIS client: {}", request);
    }

    @Override
    public String getConfigurationTitle() {
        return null;
    }

    @Override
    public String getConfigurationId() {
        return null;
    }
}
