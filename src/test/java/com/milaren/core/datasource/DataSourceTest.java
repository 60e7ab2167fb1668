package com.milaren.core.datasource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;
import com.milaren.standin.ServiceBusServer;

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
 * Data sources from the start: a rack completer builds the shelf's elements from the case table and the element
 * table. Locally both are CSV files (delimiter, parameter filter, column mapping, csvmulti file name, encoding);
 * with datasources-remote.3df the case table comes from the service-bus stand-in.
 */
class DataSourceTest {

    @TempDir
    Path dir;

    @Test
    void csvDataSourcesWithParametersDriveTheCompleter() throws Exception {
        final Path model = StartHelper.copyExample(dir, "datasources.3df");
        final Path script = StartHelper.copyExample(dir, "datasources.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // layout one is the case "single" of shelf S2x2: one Box, its colour read from the ISO-8859-1 file
        assertTrue(out.contains("layout one\nslot1=[Box]\nslot3=[NONE]\nBox2 color=[grün]\n"), out);
        // layout two is the case "double": a blue Box and a Tall box
        assertTrue(out.contains("layout two\nslot1=[Box]\nslot3=[Tall]\nBox2 color=[blau]\n"), out);
    }

    @Test
    void remoteDataSourceReturnsTheServersRows() throws Exception {
        // Port 0 lets the server choose a free port. server.port() gives the real one, which is
        // written into the model.
        final ServiceBusServer server = ServiceBusServer.start(0,
                Map.of("cases", Paths.get("examples", "datasources-remote-cases.csv")), ",");
        try {
            final Path model = remoteModel(server.port());
            final Path script = StartHelper.copyExample(dir, "datasources.script");
            final String out = StartHelper.run("datafile=" + model, "script=" + script);

            // the server's table maps layout one to the case "double" and layout two to "single"
            assertTrue(out.contains("layout one\nslot1=[Box]\nslot3=[Tall]\nBox2 color=[blau]\n"), out);
            // The server's table swaps the two layouts compared with the local CSV, so these lines
            // differ from the local test.
            assertTrue(out.contains("layout two\nslot1=[Box]\nslot3=[NONE]\nBox2 color=[grün]\n"), out);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The timeout bounds the wait for a server that no longer answers.
     */
    @Test
    @Timeout(60)
    void withTheServerStoppedTheFetchGivesAnEmptyTable() throws Exception {
        final ServiceBusServer server = ServiceBusServer.start(0, Map.of(), ",");
        final int port = server.port();
        // A port just used and closed again gives a server that is not reached.
        server.stop();
        final Path model = remoteModel(port);
        // A minimal script that prints only the slots, so they show what the empty fetch left.
        final Path script = dir.resolve("slots.script");
        Files.writeString(script, "<script version=\"1.0\">\n"
                + "  <insert type=\"Shelf\"/>\n"
                + "  <print type=\"control\" holdertype=\"component\" holder=\"Shelf1\" id=\"slot1\" pattern=\"slot1=[$value]\"/>\n"
                + "  <print type=\"control\" holdertype=\"component\" holder=\"Shelf1\" id=\"slot3\" pattern=\"slot3=[$value]\"/>\n"
                + "</script>\n");
        // The cast to the logback Logger is needed to attach an appender, and works only with
        // logback as the SLF4J binding. The name must match the handler class.
        final Logger fetcherLog = (Logger) LoggerFactory.getLogger("com.milaren.core.datasource.RemoteJobHandler");
        final ListAppender<ILoggingEvent> log = new ListAppender<>();
        // A logback appender records nothing until started.
        log.start();
        fetcherLog.addAppender(log);
        final String out;
        try {
            out = StartHelper.run("datafile=" + model, "script=" + script);
        } finally {
            // Detached in finally, so the appender does not keep collecting for later tests.
            fetcherLog.detachAppender(log);
        }

        // the client answers the job with an error, the fetcher gives an empty table: no case, no elements
        assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith(
                "Remote job returned error: Service bus at http://localhost:" + port + "/datafetch/cases not reached")),
                log.list.toString());
        assertTrue(out.contains("slot1=[NONE]\nslot3=[NONE]\n"), out);
    }

    private Path remoteModel(final int port) throws Exception {
        final Path model = StartHelper.copyExample(dir, "datasources-remote.3df");
        final String text = Files.readString(model, StandardCharsets.UTF_8);
        // Only the exact text port="8089" is replaced. If the example's port changes, the model
        // keeps pointing at 8089.
        Files.writeString(model, text.replace("port=\"8089\"", "port=\"" + port + "\""), StandardCharsets.UTF_8);
        return model;
    }
}
