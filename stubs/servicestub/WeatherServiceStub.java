/*
 * Stand-in for the app's outside web services, which cannot be reached here: the maker's proxy
 * (api.php: IP-lookup key, Dark Sky forecast, Google geocoding, one day's hours), the ipfind IP lookup
 * (/me?auth=) and the "more apps" catalogue (moreapp.php). It serves from a data folder
 * (places.json plus one Dark Sky forecast file per place), answers for the place nearest to the
 * requested coordinates and moves the data's times to the current hour, so the app shows today.
 */
package servicestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class WeatherServiceStub {

    private final File dataDir;
    private final String key = UUID.randomUUID().toString().replace("-", "");
    private HttpServer server;

    public WeatherServiceStub(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on a free port of this machine and returns its base address, e.g. http://127.0.0.1:40123 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api.php", this::handleApi);
        server.createContext("/me", this::handleIpFind);
        server.createContext("/moreapp.php", exchange -> send(exchange, 200, "{\"moreapp\":\""
                + data().get("moreapp").getAsString() + "\"}"));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private JsonObject data() throws IOException {
        return readJson("places.json");
    }

    private JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void handleIpFind(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.equals("auth=" + key)) {
            send(exchange, 401, "{\"error\":\"invalid or missing auth key\"}");
            return;
        }
        JsonObject data = data();
        JsonObject place = placeNamed(data, data.get("here").getAsString());
        JsonObject body = new JsonObject();
        body.addProperty("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress());
        body.addProperty("country", place.get("country").getAsString());
        body.addProperty("country_code", place.get("country_code").getAsString());
        body.addProperty("city", place.get("name").getAsString());
        body.addProperty("region", place.get("region").getAsString());
        body.addProperty("latitude", place.get("lat").getAsDouble());
        body.addProperty("longitude", place.get("lng").getAsDouble());
        body.addProperty("timezone", place.get("timezone").getAsString());
        send(exchange, 200, body.toString());
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String plain;
        try {
            plain = decodeParam(exchange.getRequestURI().getRawQuery());
        } catch (Exception e) {
            send(exchange, 400, "bad param");
            return;
        }
        String type = plain.replaceAll("(?s).*(^|&)type=([0-9]+)&.*", "$2");
        String request = plain.substring(plain.indexOf("request=") + "request=".length());
        JsonObject data = data();
        String answer;
        switch (type) {
            case "1":
                answer = key;
                break;
            case "2": {
                String[] at = request.substring(request.lastIndexOf('/') + 1).split(",");
                answer = forecast(nearest(data, Double.parseDouble(at[0]), Double.parseDouble(at[1])),
                        System.currentTimeMillis() / 1000, false).toString();
                break;
            }
            case "4":
                answer = geocode(data, request.substring(request.indexOf('?') + 1)).toString();
                break;
            case "5": {
                String[] at = request.substring(request.lastIndexOf('/') + 1).split(",");
                answer = forecast(nearest(data, Double.parseDouble(at[0]), Double.parseDouble(at[1])),
                        Long.parseLong(at[2]), true).toString();
                break;
            }
            default:
                send(exchange, 400, "unknown type");
                return;
        }
        send(exchange, 200, encode(answer));
    }

    /** param = 5 random chars, the first 10 Base64 chars, 5 random chars, the rest, 5 random chars. */
    static String decodeParam(String rawQuery) throws IOException {
        String param = null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("param=")) param = URLDecoder.decode(pair.substring(6), "UTF-8");
        }
        String s = param.substring(5, param.length() - 5);
        s = s.substring(0, 10) + s.substring(15);
        return gunzip(Base64.getMimeDecoder().decode(s));
    }

    static String encode(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8));
        }
        String b = Base64.getEncoder().encodeToString(bytes.toByteArray());
        String r = UUID.randomUUID().toString().replace("-", "");
        return r.substring(0, 5) + b.substring(0, 10) + r.substring(5, 10) + b.substring(10) + r.substring(10, 15);
    }

    private static String gunzip(byte[] zipped) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static JsonObject placeNamed(JsonObject data, String name) {
        for (JsonElement e : data.getAsJsonArray("places")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("no place " + name);
    }

    private static JsonObject nearest(JsonObject data, double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double dLat = p.get("lat").getAsDouble() - lat;
            double dLng = (p.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = p;
            }
        }
        return best;
    }

    /** The place's forecast, its hours moved to start at the hour of {@code time} and its days to that day. */
    private JsonObject forecast(JsonObject place, long time, boolean oneDay) throws IOException {
        JsonObject f = readJson(place.get("forecast").getAsString());
        ZoneId zone = ZoneId.of(f.get("timezone").getAsString());
        long dayStart = Instant.ofEpochSecond(time).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
        JsonArray hours = f.getAsJsonObject("hourly").getAsJsonArray("data");
        JsonArray days = f.getAsJsonObject("daily").getAsJsonArray("data");
        long firstHour = oneDay ? dayStart : time - Math.floorMod(time, 3600);
        shift(hours, firstHour - hours.get(0).getAsJsonObject().get("time").getAsLong());
        shift(days, dayStart - days.get(0).getAsJsonObject().get("time").getAsLong());
        if (oneDay) {
            while (hours.size() > 24) hours.remove(hours.size() - 1);
            while (days.size() > 1) days.remove(days.size() - 1);
        }
        f.getAsJsonObject("currently").addProperty("time", time);
        // The response carries the coordinates of the matched recorded place, not the requested
        // ones, unlike Dark Sky, which echoes the coordinates it was asked about.
        f.addProperty("latitude", place.get("lat").getAsDouble());
        f.addProperty("longitude", place.get("lng").getAsDouble());
        return f;
    }

    private static void shift(JsonArray points, long seconds) {
        for (JsonElement e : points) {
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                if (field.getKey().equals("time") || field.getKey().endsWith("Time")) {
                    field.setValue(new com.google.gson.JsonPrimitive(field.getValue().getAsLong() + seconds));
                }
            }
        }
    }

    private static JsonObject geocode(JsonObject data, String query) throws IOException {
        JsonArray results = new JsonArray();
        for (String pair : query.split("&")) {
            if (pair.startsWith("latlng=")) {
                String[] at = pair.substring(7).split(",");
                results.add(geocodeResult(nearest(data, Double.parseDouble(at[0]), Double.parseDouble(at[1]))));
            } else if (pair.startsWith("address=")) {
                // Address lookup here only finds listed places whose name starts with the query,
                // or that the query starts with, ignoring case; Google geocoding resolves
                // arbitrary addresses.
                String wanted = URLDecoder.decode(pair.substring(8), "UTF-8").trim().toLowerCase();
                for (JsonElement e : data.getAsJsonArray("places")) {
                    JsonObject p = e.getAsJsonObject();
                    String name = p.get("name").getAsString().toLowerCase();
                    if (!wanted.isEmpty() && (name.startsWith(wanted) || wanted.startsWith(name))) {
                        results.add(geocodeResult(p));
                    }
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        body.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        return body;
    }

    /**
     * Each result holds only a locality, a level-1 area and a country component, a formatted
     * address and a location, while Google's geocoding results also carry fields such as place_id
     * and types.
     */
    private static JsonObject geocodeResult(JsonObject place) {
        JsonArray components = new JsonArray();
        components.add(component(place.get("name").getAsString(), place.get("name").getAsString(), "locality"));
        components.add(component(place.get("region").getAsString(), place.get("region").getAsString(),
                "administrative_area_level_1"));
        components.add(component(place.get("country").getAsString(), place.get("country_code").getAsString(), "country"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", place.get("lat").getAsDouble());
        location.addProperty("lng", place.get("lng").getAsDouble());
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", place.get("name").getAsString() + ", " + place.get("country").getAsString());
        result.add("address_components", components);
        result.add("geometry", geometry);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(type);
        c.add("types", types);
        return c;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
