// Stand-in for the app's outside servers (eDIA SMS gateway, push function, Firebase Storage
// downloads, Google Directions API): one small HTTP server on 127.0.0.1 with a free port.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class LocalBackend {

    /** One message accepted by the SMS gateway. */
    public static class Sms {
        public final String id, sender, text, type, datetime;
        public final List<String> to;

        Sms(String id, String sender, List<String> to, String text, String type, String datetime) {
            this.id = id; this.sender = sender; this.to = to; this.text = text; this.type = type; this.datetime = datetime;
        }
    }

    /** One message accepted by the push function. */
    public static class Push {
        public final String token, title, body, type;

        Push(String token, String title, String body, String type) {
            this.token = token; this.title = title; this.body = body; this.type = type;
        }
    }

    private static class StoredFile {
        final byte[] data;
        final String contentType;

        StoredFile(byte[] data, String contentType) { this.data = data; this.contentType = contentType; }
    }

    private static final double DRIVING_SPEED_MPS = 40 / 3.6;

    private static String baseUrl;
    private static final List<Sms> smsOutbox = new ArrayList<>();
    private static final List<Push> pushOutbox = new ArrayList<>();
    private static final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    /** Starts the server on first use and returns its base URL, e.g. http://127.0.0.1:40123 */
    public static synchronized String baseUrl() {
        if (baseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/sms", LocalBackend::handleSms);
                server.createContext("/push", LocalBackend::handlePush);
                server.createContext("/storage/", LocalBackend::handleStorage);
                server.createContext("/directions/json", LocalBackend::handleDirections);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "local-backend");
                    t.setDaemon(true);
                    return t;
                }));
                // the dispatcher thread takes its daemon flag from the thread that starts it
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("local backend can't start", e);
            }
        }
        return baseUrl;
    }

    /** Messages the SMS gateway accepted, oldest first. */
    public static List<Sms> sentSms() {
        synchronized (smsOutbox) { return new ArrayList<>(smsOutbox); }
    }

    /** Pushes the push function accepted, oldest first. */
    public static List<Push> sentPushes() {
        synchronized (pushOutbox) { return new ArrayList<>(pushOutbox); }
    }

    /** Keeps an uploaded file; it is then served at {baseUrl}/storage/{path}. */
    public static void storeFile(String path, byte[] data, String contentType) {
        files.put(path, new StoredFile(data, contentType));
    }

    public static boolean hasFile(String path) {
        return files.containsKey(path);
    }

    // ---- /sms : form fields username, password, sender, to ("a;b"), text, type, datetime

    private static void handleSms(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject admin = Seed.section("database").getAsJsonObject("tbl_admin");

        String reply;
        List<String> to = new ArrayList<>();
        for (String number : form.getOrDefault("to", "").split(";")) {
            if (!number.trim().isEmpty()) to.add(number.trim());
        }
        String text = form.getOrDefault("text", "");
        if (admin == null || !field(admin, "ediaSMSUsername").equals(form.get("username"))
                || !field(admin, "ediaSMSPassword").equals(form.get("password"))) {
            reply = "ERROR: Invalid username or password";
        } else if (!field(admin, "ediaSMSSenderID").equals(form.get("sender"))) {
            reply = "ERROR: Invalid sender ID";
        } else if (to.isEmpty()) {
            reply = "ERROR: No recipient";
        } else if (text.isEmpty()) {
            reply = "ERROR: Empty message";
        } else {
            String bad = null;
            for (String number : to) if (!number.matches("\\+?\\d{6,15}")) bad = number;
            if (bad != null) {
                reply = "ERROR: Invalid recipient " + bad;
            } else {
                Sms sms;
                synchronized (smsOutbox) {
                    sms = new Sms(String.valueOf(smsOutbox.size() + 1), form.get("sender"), to, text,
                            form.get("type"), form.get("datetime"));
                    smsOutbox.add(sms);
                }
                log("backend.smsLog", "target/sms-outbox.txt", "#" + sms.id + " from " + sms.sender
                        + " to " + String.join(";", to) + ": " + text.replace("\n", " / "));
                reply = "OK: " + sms.id;
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ---- /push : JSON POST {"token","title","body","type"} -> {"success":true}

    private static void handlePush(HttpExchange exchange) throws IOException {
        JsonObject reply = new JsonObject();
        String token = "", title = "", body = "", type = "";
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            token = field(request, "token");
            title = field(request, "title");
            body = field(request, "body");
            type = field(request, "type");
        } catch (RuntimeException e) {
            reply.addProperty("error", "Body is not a JSON object");
        }
        if (!reply.has("error") && token.isEmpty()) reply.addProperty("error", "No token");
        reply.addProperty("success", !reply.has("error"));
        if (!reply.has("error")) {
            synchronized (pushOutbox) { pushOutbox.add(new Push(token, title, body, type)); }
            log("backend.pushLog", "target/push-outbox.txt", "to " + token + " [" + type + "] " + title + ": " + body);
        }
        send(exchange, reply.has("error") ? 400 : 200, "application/json; charset=utf-8",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- /storage/<path> : files uploaded through the Storage stand-in

    private static void handleStorage(HttpExchange exchange) throws IOException {
        StoredFile file = files.get(exchange.getRequestURI().getPath().substring("/storage/".length()));
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.contentType, file.data);
        }
    }

    // ---- /directions/json?origin=lat,lng&destination=lat,lng : straight route at driving speed

    private static void handleDirections(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        // Origin and destination must be "lat,lng" pairs here, and anything else gets
        // INVALID_REQUEST. The Google Directions API also accepts addresses and place IDs. No
        // other query parameter is read, the API key included, whereas the real service refuses a
        // request without a valid key with REQUEST_DENIED.
        double[] from = parseLatLng(query.get("origin"));
        double[] to = parseLatLng(query.get("destination"));
        JsonObject reply = new JsonObject();
        JsonArray routes = new JsonArray();
        if (from == null || to == null) {
            reply.addProperty("status", "INVALID_REQUEST");
        } else {
            // Distance is the straight great-circle length, and duration is that length at a fixed
            // 40 km/h. The reply has one route with one leg, no steps, and a polyline through only
            // the two end points. The Google Directions API instead follows roads, returns steps
            // in each leg, and adds fields such as addresses and bounds.
            int meters = (int) Math.round(haversine(from, to));
            int seconds = (int) Math.round(meters / DRIVING_SPEED_MPS);

            JsonObject distance = new JsonObject();
            distance.addProperty("value", meters);
            distance.addProperty("text", meters < 1000 ? meters + " m" : String.format(java.util.Locale.US, "%.1f km", meters / 1000.0));
            JsonObject duration = new JsonObject();
            duration.addProperty("value", seconds);
            int minutes = Math.max(1, Math.round(seconds / 60f));
            duration.addProperty("text", (minutes >= 60 ? minutes / 60 + (minutes < 120 ? " hour " : " hours ") : "")
                    + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins"));
            JsonObject leg = new JsonObject();
            leg.add("distance", distance);
            leg.add("duration", duration);
            JsonArray legs = new JsonArray();
            legs.add(leg);

            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(Arrays.asList(from, to)));
            JsonObject route = new JsonObject();
            route.add("legs", legs);
            route.add("overview_polyline", polyline);
            routes.add(route);
            reply.addProperty("status", "OK");
        }
        reply.add("routes", routes);
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double[] parseLatLng(String value) {
        if (value == null) return null;
        String[] parts = value.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Encoded polyline: per point the lat/lng deltas in 1e-5 degrees, zig-zag, 5-bit chunks + 63. */
    private static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long delta, StringBuilder out) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- helpers

    private static String field(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> result = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return result;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void log(String property, String defaultPath, String line) {
        File file = new File(System.getProperty(property, defaultPath));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        synchronized (files) {
            try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                writer.write(new Date() + " " + line + System.lineSeparator());
            } catch (IOException e) {
                System.err.println("local backend: can't write " + file + ": " + e);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
