/*
 * Runs the whole application through StartHelper against a local VbisServer on a free port, using
 * a copied model whose VBIS port is rewritten to match that server. One test drives the example
 * script through a rule action and a CSV table action, then checks the printed output and the
 * server's counts of cleared and kept requests. The other test stops the server before the run and
 * checks two things: the calculation stays invalid, and the client logs both failures.
 */
package com.milaren.vbis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;
import com.milaren.standin.VbisServer;
import com.milaren.vbis.client.VbisSaveLoadController;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The VBIS server connection from the start, against the VBIS stand-in: a vbis external calculation, a webservice
 * data source and emptyworld type=vbis; and the error path with the server down.
 */
class VbisTest {

    @TempDir
    Path dir;

    @Test
    void calculationDataSourceAndResetGoThroughTheServer() throws Exception {
        final VbisServer server = VbisServer.start(0,
                Map.of("cases", Paths.get("examples", "vbis-cases.csv")),
                Map.of("moment", "moment = load * length * length / 8"));
        try {
            final Path model = vbisModel(server.port());
            final Path script = StartHelper.copyExample(dir, "vbis.script");
            final String out = StartHelper.run("datafile=" + model, "script=" + script);

            // the server's rule computes the moment from the inputs sent
            assertTrue(out.contains("inserted: moment [0.0], invalid [true]"), out);
            assertTrue(out.contains("length 4, load 10: moment [20.0], invalid [false]"), out);
            assertTrue(out.contains("length 4, load 20: moment [40.0], invalid [false]"), out);
            // the server's table of shelf S2x2 maps layout one to the case "double", layout two to "single"
            assertTrue(out.contains("layout one: slot1=[Box]\nlayout one: slot3=[Tall]\n"), out);
            assertTrue(out.contains("layout two: slot1=[Box]\nlayout two: slot3=[NONE]\n"), out);
            assertTrue(out.trim().endsWith("emptied\n*** done ***"), out);
            // emptyworld type=vbis made the server forget the session's calculation and data request
            assertEquals(2, server.cleared());
            assertEquals(0, server.stateSize());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * Fails the test if the whole run, including the client's failed connection attempts, takes
     * longer than 60 seconds.
     */
    @Test
    @Timeout(60)
    void withTheServerDownTheCalculationStaysInvalid() throws Exception {
        // Starting and then stopping the server yields a port that nothing listens on, so every
        // client request in this run fails to connect.
        final VbisServer server = VbisServer.start(0, Map.of(), Map.of());
        final int port = server.port();
        server.stop();
        final Path model = vbisModel(port);
        final Path script = dir.resolve("beam.script");
        Files.writeString(script, "<script version=\"1.0\">\n"
                + "  <insert type=\"Beam\"/>\n"
                + "  <exportexternalcalcdata component=\"Beam1\" calculation=\"moment\"/>\n"
                + "  <print type=\"variable\" id=\"moment\" holdertype=\"component\" holder=\"Beam1\""
                + " pattern=\"moment [$value], invalid [$isinvalid]\"/>\n"
                + "  <emptyworld type=\"vbis\"/>\n"
                + "  <print text=\"emptied\"/>\n"
                + "</script>\n");
        // The cast only works when logback backs SLF4J. The ListAppender collects the client's log
        // events in memory for the checks below.
        final Logger clientLog = (Logger) LoggerFactory.getLogger(VbisSaveLoadController.class);
        final ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        clientLog.addAppender(log);
        final String out;
        try {
            out = StartHelper.run("datafile=" + model, "script=" + script);
        } finally {
            // Detaching in finally keeps the appender off the shared logger after this test, even
            // if the run throws.
            clientLog.detachAppender(log);
        }

        // Without a server, the exported calculation keeps its initial value 0.0 and its invalid
        // flag. The script also goes on past emptyworld to print "emptied".
        assertTrue(out.contains("moment [0.0], invalid [true]\nemptied\n"), out);
        // Messages are matched by prefix only, so any detail the client appends after it does not
        // matter.
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith(
                "The action 'moment' failed on the VBIS server")), log.list.toString());
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith(
                "Could not clear the state on the VBIS server")), log.list.toString());
    }

    /**
     * Copies the example model into the temp folder and replaces its port="8090" text with the
     * given port. If that exact text is absent, the replace changes nothing and the model keeps
     * its own port.
     */
    private Path vbisModel(final int port) throws Exception {
        final Path model = StartHelper.copyExample(dir, "vbis.3df");
        final String text = Files.readString(model, StandardCharsets.UTF_8);
        Files.writeString(model, text.replace("port=\"8090\"", "port=\"" + port + "\""), StandardCharsets.UTF_8);
        return model;
    }
}
