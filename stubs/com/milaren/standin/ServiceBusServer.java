package com.milaren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the service-bus server that com.milaren.servicebus.client.http.ServicebusClient talks to.
 * <p>
 * It answers every job POSTed to it (any path) with exactly one XML reply. A DATAFETCH job whose id it was
 * given a CSV file for gets the rows of that file (UTF-8, first line = column names, split at the given
 * delimiter); the job's "parameters" and "datasourceParameters" that name a column select the rows with that
 * value and the column is left out. Any other job gets an ERROR reply with its cause.
 * <p>
 * Start: {@code java com.milaren.standin.ServiceBusServer PORT JOBID=CSVFILE... [delimiter=,]}
 */
public final class ServiceBusServer {

    private final HttpServer server;
    private final Map<String, Path> files;
    private final String delimiter;

    private ServiceBusServer(HttpServer server, Map<String, Path> files, String delimiter) {
        this.server = server;
        this.files = files;
        this.delimiter = delimiter;
    }

    /** Starts the server on the local port (0: a free one) for the job ids and their CSV files. */
    public static ServiceBusServer start(int port, Map<String, Path> files, String delimiter) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ServiceBusServer server = new ServiceBusServer(http, files, delimiter);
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

    public static void main(String[] args) throws IOException {
        Map<String, Path> files = new LinkedHashMap<>();
        String delimiter = ",";
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            String[] pair = arg.split("=", 2);
            if (pair[0].equals("delimiter")) {
                delimiter = pair[1];
            } else {
                files.put(pair[0], Paths.get(pair[1]));
            }
        }
        ServiceBusServer server = start(Integer.parseInt(args[0]), files, delimiter);
        System.out.println("Service bus stand-in on port " + server.port() + " for jobs " + files.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = answer(in);
        } catch (Exception e) {
            reply = error("Bad request: " + e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(InputStream request) throws Exception {
        Element job = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request).getDocumentElement();
        String type = job.getAttribute("type");
        String id = job.getAttribute("id");
        Path file = files.get(id);
        if (!"DATAFETCH".equals(type) || file == null) {
            return error("Unknown job '" + id + "' of type '" + type + "'");
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element map : children(job)) {
            for (Element entry : children(map)) {
                parameters.put(entry.getAttribute("key"), entry.getAttribute("value"));
            }
        }
        StringBuilder rows = new StringBuilder();
        for (Map<String, String> row : readRows(file, parameters)) {
            rows.append("<map>");
            for (Map.Entry<String, String> each : row.entrySet()) {
                rows.append("<entry key=\"").append(escape(each.getKey()))
                        .append("\" value=\"").append(escape(each.getValue())).append("\"/>");
            }
            rows.append("</map>");
        }
        return "<reply status=\"OK\"><map key=\"data\"><list key=\"datasource\">" + rows + "</list></map></reply>";
    }

    private List<Map<String, String>> readRows(Path file, Map<String, String> parameters) throws IOException {
        Pattern split = Pattern.compile(Pattern.quote(delimiter));
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] columns = split.split(lines.get(0).trim(), -1);
        List<Map<String, String>> rows = new ArrayList<>();
        nextLine:
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = split.split(line.trim(), -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length && i < values.length; i++) {
                String column = columns[i].trim();
                String value = values[i].trim();
                if (parameters.containsKey(column)) {
                    if (!value.equals(parameters.get(column))) {
                        continue nextLine;
                    }
                } else {
                    row.put(column, value);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static String error(String cause) {
        return "<reply status=\"ERROR\"><map key=\"data\"><entry key=\"cause\" value=\"" + escape(cause)
                + "\"/></map></reply>";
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
