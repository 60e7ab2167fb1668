package com.milaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the VBIS server that com.milaren.vbis.client.VbisSaveLoadController talks to.
 * <p>
 * POST /calculate?action=A runs the action A with the request body and answers with the result:
 * <ul>
 * <li>a calculation action, given a JavaScript rule at the start: the body is a &lt;calculation&gt; of
 * &lt;param id valuetype flow value/&gt;; the rule runs with the "in" and "both" parameters bound by id
 * (numbers for FLOAT and INTEGER) and the answer is the calculation with each "out" and "both" parameter
 * set to the value the rule left in the variable of its id;</li>
 * <li>a table action, given a CSV file (UTF-8, first line = column ids) at the start: the answer is the grid
 * XML (&lt;columns&gt;&lt;column id/&gt;&lt;/columns&gt;&lt;row&gt;&lt;entry colid value/&gt;&lt;/row&gt;...) of the
 * file; lines "name=value" of the body that name a column select the rows with that value and the column
 * is left out.</li>
 * </ul>
 * The state of each session (header X-Vbis-Session) is the last request of each action;
 * POST /clear forgets the state of the session. Any other action or request gets HTTP 404.
 * <p>
 * Start: {@code java com.milaren.standin.VbisServer PORT table:ACTION=CSVFILE... rule:ACTION=JAVASCRIPT...}
 */
public final class VbisServer {

    private static final String SESSION_HEADER = "X-Vbis-Session";

    private final HttpServer server;
    private final Map<String, Path> tables;
    private final Map<String, String> rules;
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private int cleared = 0;

    private VbisServer(HttpServer server, Map<String, Path> tables, Map<String, String> rules) {
        this.server = server;
        this.tables = tables;
        this.rules = rules;
    }

    /** Starts the server on the local port (0: a free one) with the table files and rules of its actions. */
    public static VbisServer start(int port, Map<String, Path> tables, Map<String, String> rules) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        VbisServer server = new VbisServer(http, tables, rules);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The number of requests kept in the state of all sessions. */
    public synchronized int stateSize() {
        return sessions.values().stream().mapToInt(Map::size).sum();
    }

    /** The number of requests that clearing a session's state has forgotten. */
    public synchronized int cleared() {
        return cleared;
    }

    public static void main(String[] args) throws IOException {
        Map<String, Path> tables = new LinkedHashMap<>();
        Map<String, String> rules = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair[0].startsWith("table:")) {
                tables.put(pair[0].substring(6), Paths.get(pair[1]));
            } else if (pair[0].startsWith("rule:")) {
                rules.put(pair[0].substring(5), pair[1]);
            }
        }
        VbisServer server = start(Integer.parseInt(args[0]), tables, rules);
        System.out.println("VBIS stand-in on port " + server.port() + " with tables " + tables.keySet()
                + " and rules " + rules.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String reply;
        try {
            if (path.equals("/clear")) {
                reply = clear(session);
            } else if (path.equals("/calculate") && query != null && query.startsWith("action=")) {
                String action = URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8);
                reply = calculate(session, action, body);
                if (reply == null) {
                    status = 404;
                    reply = "Unknown action '" + action + "'";
                }
            } else {
                status = 404;
                reply = "Unknown request " + path;
            }
        } catch (Exception e) {
            status = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String clear(String session) {
        Map<String, String> state = sessions.remove(session);
        int forgotten = state == null ? 0 : state.size();
        cleared += forgotten;
        return "<cleared requests=\"" + forgotten + "\"/>";
    }

    private String calculate(String session, String action, String body) throws Exception {
        String reply;
        if (rules.containsKey(action)) {
            reply = runRule(rules.get(action), body);
        } else if (tables.containsKey(action)) {
            reply = grid(action, tables.get(action), body);
        } else {
            return null;
        }
        synchronized (this) {
            sessions.computeIfAbsent(session, s -> new LinkedHashMap<>()).put(action, body);
        }
        return reply;
    }

    private static String runRule(String rule, String body) throws Exception {
        Document calculation = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
        Bindings bindings = engine.createBindings();
        List<Element> params = children(calculation.getDocumentElement());
        for (Element param : params) {
            if (!param.getAttribute("flow").equals("out")) {
                String value = param.getAttribute("value");
                String type = param.getAttribute("valuetype");
                boolean number = type.equals("FLOAT") || type.equals("INTEGER");
                bindings.put(param.getAttribute("id"), number ? (Object) Double.valueOf(value) : value);
            }
        }
        engine.eval(rule, bindings);
        for (Element param : params) {
            if (!param.getAttribute("flow").equals("in")) {
                Object value = bindings.get(param.getAttribute("id"));
                if (value instanceof Number && param.getAttribute("valuetype").equals("INTEGER")) {
                    value = Math.round(((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    value = ((Number) value).doubleValue();
                }
                param.setAttribute("value", String.valueOf(value));
            }
        }
        calculation.getDocumentElement().setAttribute("invalid", "false");
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(calculation), new StreamResult(out));
        return out.toString();
    }

    private static String grid(String action, Path table, String body) throws IOException {
        Map<String, String> selection = new HashMap<>();
        for (String line : body.split("\\r?\\n")) {
            String[] pair = line.split("=", 2);
            if (pair.length == 2) {
                selection.put(pair[0].trim(), pair[1].trim());
            }
        }
        List<String> lines = Files.readAllLines(table, StandardCharsets.UTF_8);
        String[] columns = lines.get(0).trim().split(",", -1);
        StringBuilder grid = new StringBuilder("<grid id=\"").append(escape(action)).append("\"><columns>");
        for (String column : columns) {
            if (!selection.containsKey(column.trim())) {
                grid.append("<column id=\"").append(escape(column.trim())).append("\"/>");
            }
        }
        grid.append("</columns>");
        nextLine:
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.trim().split(",", -1);
            StringBuilder row = new StringBuilder("<row>");
            for (int i = 0; i < columns.length && i < values.length; i++) {
                String column = columns[i].trim();
                String value = values[i].trim();
                if (selection.containsKey(column)) {
                    if (!value.equals(selection.get(column))) {
                        continue nextLine;
                    }
                } else {
                    row.append("<entry colid=\"").append(escape(column))
                            .append("\" value=\"").append(escape(value)).append("\"/>");
                }
            }
            grid.append(row).append("</row>");
        }
        return grid.append("</grid>").toString();
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
