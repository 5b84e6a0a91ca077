/*
 * Stand-in for the servers the app calls over HTTP, which can't be reached from here; one small
 * server on this machine does their work:
 *   GET  /geoip?mcc=&mnc=  (X-API-KEY)  -> {"ip": caller's address, "granted": bool}: granted when the
 *        mobile country code is of France or its territories; without one, by the country given for
 *        the callers' addresses at start. A wrong key is refused (401), a malformed code fails (500).
 *   POST /analytics        (X-API-KEY)  -> keeps the posted event; GET /analytics lists them.
 *   GET  /version.json                  -> the version document, read from its file.
 *   GET  /files/NAME                    -> the web-app package files, from their folder.
 */
package fr.velbelor.sport.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    /** GeoIPManager's countries. */
    private static final List<String> GRANTED_COUNTRIES = Arrays.asList(
            "fr", "mc", "gp", "gf", "re", "mq", "yt", "nc", "pf", "bl", "mf", "pm", "tf", "wf");
    /** Mobile country codes of those countries (340: French Antilles and Guiana; 647: Réunion and Mayotte). */
    private static final Map<Integer, String> COUNTRY_BY_MCC = Map.of(
            208, "fr", 212, "mc", 340, "gp", 647, "re", 546, "nc", 547, "pf", 308, "pm", 543, "wf");

    private final HttpServer server;
    private final List<String> analyticsEvents = new CopyOnWriteArrayList<>();

    /**
     * @param callersCountry country of the callers' addresses, used when no mobile country code is given
     */
    public StubServer(int port, String geoipKey, String stsKey, String callersCountry, Path versionFile, Path filesDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/geoip", exchange -> {
            if (!geoipKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                send(exchange, 401, "{\"error\":\"bad key\"}");
                return;
            }
            String mcc = query(exchange, "mcc");
            try {
                String country = mcc.isEmpty() ? callersCountry : COUNTRY_BY_MCC.getOrDefault(Integer.parseInt(mcc), "");
                String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, "{\"ip\":\"" + ip + "\",\"granted\":" + GRANTED_COUNTRIES.contains(country) + "}");
            } catch (NumberFormatException e) {
                send(exchange, 500, "{\"error\":\"bad mcc\"}");
            }
        });
        server.createContext("/analytics", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "[" + String.join(",", analyticsEvents) + "]");
            } else if (!stsKey.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                send(exchange, 401, "{\"error\":\"bad key\"}");
            } else {
                analyticsEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "{}");
            }
        });
        server.createContext("/version.json", exchange -> sendFile(exchange, versionFile));
        server.createContext("/files/", exchange -> {
            Path file = filesDir.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
            sendFile(exchange, file.startsWith(filesDir.normalize()) ? file : filesDir.resolve("missing"));
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The analytics events posted so far, as their JSON text. */
    public List<String> getAnalyticsEvents() {
        return analyticsEvents;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
