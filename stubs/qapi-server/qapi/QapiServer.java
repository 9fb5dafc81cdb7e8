/*
 * Stand-in for the QAPI charge service, which can't be had here and commands real charging
 * stations. It answers the four requests that the library's net/ package sends, over the stations
 * listed in stations.csv beside it, and runs each charge as a small state machine:
 * PENDING -> ACTIVE -> STOPPED -> COMPLETED. JDK only; JSON is written and read by hand.
 *
 * Start it alone with: java stubs/qapi-server/qapi/QapiServer.java <port> [stations.csv]
 */
package qapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QapiServer {

    private static final String CHARGES_PATH = "/v2/services/charge/charging-processes";
    /**
     * A charge draws this power and costs this much per kWh, so its energy and amount grow with
     * the time it has been active.
     */
    private static final double POWER_KW = 22;
    private static final double PRICE_PER_KWH = 0.45;

    private final HttpServer mServer;
    private final List<Station> mStations = new ArrayList<>();
    /**
     * Charges live only in this map for the life of the process, and none is ever removed;
     * COMPLETED ones stay but no longer hold their point.
     */
    private final Map<String, Charge> mCharges = new HashMap<>();
    private int mLastChargeId = 0;

    public QapiServer(int port, Path stations) throws IOException {
        for (String line : Files.readAllLines(stations, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                mStations.add(new Station(line.split(",")));
            }
        }
        // It listens on the loopback address only, so only clients on the same machine can reach
        // it, unlike the real service.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/v2/charging-stations", this::onStations);
        mServer.createContext(CHARGES_PATH, this::onCharges);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path stations = Paths.get(args.length > 1 ? args[1] : "stubs/qapi-server/stations.csv");
        QapiServer server = new QapiServer(Integer.parseInt(args[0]), stations);
        System.out.println("QAPI stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    private synchronized void onStations(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        double maxMeters = Double.parseDouble(query.get("maxDistance")) * 1000;

        List<Station> found = new ArrayList<>();
        for (Station station : mStations) {
            if (station.distanceTo(lat, lng) <= maxMeters) {
                found.add(station);
            }
        }
        found.sort(Comparator.comparingDouble(s -> s.distanceTo(lat, lng)));

        StringBuilder json = new StringBuilder("{\"response\":[");
        for (Station station : found) {
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append("{\"name\":").append(quote(station.name))
                    .append(",\"address\":{\"street\":").append(quote(station.street))
                    .append(",\"houseNumber\":").append(quote(station.houseNumber))
                    .append(",\"postalCode\":").append(quote(station.postalCode))
                    .append(",\"city\":").append(quote(station.city))
                    .append(",\"region\":").append(quote(station.region))
                    .append(",\"country\":").append(quote(station.country))
                    .append(",\"floor\":").append(quote(station.floor))
                    .append("},\"latitude\":").append(station.latitude)
                    .append(",\"longitude\":").append(station.longitude)
                    .append(",\"distanceInMeters\":").append(Math.round(station.distanceTo(lat, lng)))
                    .append(",\"chargingPoints\":[");
            for (int i = 0; i < station.evseIds.size(); i++) {
                String evseId = station.evseIds.get(i);
                json.append(i > 0 ? "," : "").append("{\"evseId\":").append(quote(evseId))
                        .append(",\"status\":\"").append(chargeOn(evseId) != null ? "OCCUPIED" : "AVAILABLE")
                        .append("\",\"chargingPointDescription\":{\"side\":\"").append(station.sides.get(i))
                        .append("\"}}");
            }
            json.append("]}");
        }
        respond(exchange, 200, json.append("]}").toString());
    }

    private synchronized void onCharges(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any token after the "Bearer " prefix is accepted; it is not checked against an account,
        // as the real service's authorisation would be.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            respond(exchange, 401, "");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        if (path.equals(CHARGES_PATH) && method.equals("POST")) {
            String tagId = field(body, "tagId");
            String evseId = field(body, "evseId");
            if (tagId == null || tagId.isEmpty()) {
                respond(exchange, 200, "{\"errorCode\":\"CHARGE_CARD_NOT_FOUND\"}");
            } else if (mStations.stream().noneMatch(s -> s.evseIds.contains(evseId))) {
                respond(exchange, 404, "");
            } else if (chargeOn(evseId) != null) {
                respond(exchange, 409, "");
            } else {
                Charge charge = new Charge(String.valueOf(++mLastChargeId), evseId);
                mCharges.put(charge.id, charge);
                respond(exchange, 200, "{\"chargeId\":" + quote(charge.id) + "}");
            }
            return;
        }

        Charge charge = path.startsWith(CHARGES_PATH + "/")
                ? mCharges.get(path.substring(CHARGES_PATH.length() + 1)) : null;
        if (charge == null) {
            respond(exchange, 200, "{\"errorCode\":\"CHARGE_NOT_FOUND\"}");
        } else if (method.equals("GET")) {
            respond(exchange, 200, charge.toJson());
            // A reading moves the charge on: the point has taken it, or has let it go
            if (charge.status.equals("PENDING")) {
                charge.status = "ACTIVE";
                charge.activatedAt = System.currentTimeMillis();
            } else if (charge.status.equals("STOPPED")) {
                charge.status = "COMPLETED";
            }
        } else if (method.equals("PUT") && "STOPPED".equals(field(body, "status")) && charge.status.equals("ACTIVE")) {
            charge.status = "STOPPED";
            charge.stoppedAt = System.currentTimeMillis();
            respond(exchange, 200, "");
        } else {
            respond(exchange, 409, "");
        }
    }

    /**
     * The charge that holds a point until it is completed, or null.
     */
    private Charge chargeOn(String evseId) {
        for (Charge charge : mCharges.values()) {
            if (charge.evseId.equals(evseId) && !charge.status.equals("COMPLETED")) {
                return charge;
            }
        }
        return null;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /**
     * The string value of the first "name" field anywhere in a small JSON text, or null.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static class Station {
        final String name, street, houseNumber, postalCode, city, region, country, floor;
        final double latitude, longitude;
        final List<String> evseIds = new ArrayList<>();
        final List<String> sides = new ArrayList<>();

        Station(String[] columns) {
            name = columns[0];
            street = columns[1];
            houseNumber = columns[2];
            postalCode = columns[3];
            city = columns[4];
            region = columns[5];
            country = columns[6];
            floor = columns[7];
            latitude = Double.parseDouble(columns[8]);
            longitude = Double.parseDouble(columns[9]);
            for (String point : columns[10].trim().split("\\s+")) {
                int colon = point.lastIndexOf(':');
                evseIds.add(point.substring(0, colon));
                sides.add(point.substring(colon + 1));
            }
        }

        /**
         * Great-circle distance in metres.
         */
        double distanceTo(double lat, double lng) {
            double dLat = Math.toRadians(latitude - lat);
            double dLng = Math.toRadians(longitude - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(latitude)) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(a));
        }
    }

    private static class Charge {
        final String id;
        final String evseId;
        String status = "PENDING";
        long activatedAt;
        long stoppedAt;

        Charge(String id, String evseId) {
            this.id = id;
            this.evseId = evseId;
        }

        String toJson() {
            long end = status.equals("ACTIVE") ? System.currentTimeMillis() : stoppedAt;
            long elapsedSeconds = status.equals("PENDING") ? 0 : (end - activatedAt) / 1000;
            // Power and price are fixed, so energy just grows with active time, whereas a real
            // session's power varies: 360 s active gives 22 * 360 / 3600 = 2.2 kWh, shown as
            // 2.200, and 2.2 * 0.45, shown as 0.99.
            double energy = POWER_KW * elapsedSeconds / 3600;
            String sessionStatus = status.equals("PENDING") ? "AUTHORIZED" : status.equals("ACTIVE") ? "ACTIVE" : "FINISHED";
            return "{\"id\":" + quote(id) + ",\"status\":\"" + status + "\""
                    + ",\"amount\":\"" + String.format(Locale.US, "%.2f", energy * PRICE_PER_KWH) + "\""
                    + ",\"currency\":\"EUR\",\"energyData\":{\"elapsedTime\":" + elapsedSeconds
                    + ",\"consumedEnergy\":\"" + String.format(Locale.US, "%.3f", energy) + "\""
                    + ",\"sessionStatus\":\"" + sessionStatus + "\"}}";
        }
    }
}
