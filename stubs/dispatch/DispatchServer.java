/*
 * Stand-in for the taxi dispatch server, which also commands the drivers' devices and is not
 * rebuilt here. JDK only; it answers just what the passenger app asks, on 127.0.0.1:
 *   GET  /fleet           the fleet data: the JSON file given (the app's shipped copy by default)
 *   POST /fare            the fare from the distance between pickup and dropoff and the fleet's
 *                         rates, by the vehicle type's fare_factor; a known voucher lowers it
 *   GET  /cards?user=ID   the user's saved cards, from the data below
 *   POST /bookings        a new booking id; no pickup or an unknown voucher is refused
 * Requests are form-encoded, answers JSON; errors are {"error": "..."} with status 400.
 * Run: java stubs/dispatch/DispatchServer.java [port] [fleet file]   (port 8089 unless given)
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer implements HttpHandler {

    /** The fleet data served and priced from, read again on every request. */
    public static File fleetFile = new File("src/main/res/raw/fleet.json");

    /** Voucher codes and the share of the fare that is left to pay. */
    private static final Map<String, Double> VOUCHERS = new HashMap<String, Double>();

    /** Each user's saved cards, as JSON arrays. */
    private static final Map<String, String> CARDS = new HashMap<String, String>();

    static {
        VOUCHERS.put("WELCOME20", 0.8);
        CARDS.put("u1", "[{\"token\":\"tok_visa_4242\",\"brand\":\"VISA\",\"number\":\"4242\","
                + "\"exp_month\":12,\"exp_year\":2030,\"default\":true},"
                + "{\"token\":\"tok_mc_5454\",\"brand\":\"MASTERCARD\",\"number\":\"5454\","
                + "\"exp_month\":1,\"exp_year\":2020,\"default\":false}]");
    }

    /** Average speed for the arrival estimate. */
    private static final double KM_PER_HOUR = 30;

    private static final AtomicInteger BOOKING_IDS = new AtomicInteger(1000);

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new DispatchServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        if (args.length > 1) {
            fleetFile = new File(args[1]);
        }
        start(port);
        System.out.println("dispatch stand-in on 127.0.0.1:" + port + ", fleet data " + fleetFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            String fleet = new String(Files.readAllBytes(fleetFile.toPath()), StandardCharsets.UTF_8);
            if (path.equals("/fleet")) {
                body = fleet;
            } else if (path.equals("/fare")) {
                body = fare(fleet, params);
            } else if (path.equals("/cards")) {
                String cards = CARDS.get(params.get("user"));
                body = "{\"cards\":" + (cards == null ? "[]" : cards) + "}";
            } else if (path.equals("/bookings")) {
                if (!params.containsKey("pickup_lat") || !params.containsKey("pickup_lng")) {
                    throw new IllegalArgumentException("A booking needs a pickup");
                }
                voucherFactor(params.get("voucher"));
                body = "{\"id\":\"B" + BOOKING_IDS.incrementAndGet() + "\"}";
            } else {
                status = 404;
                body = "{\"error\":\"Not found\"}";
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The fare answer: price, currency and the arrival time at the dropoff. */
    private static String fare(String fleet, Map<String, String> params) {
        if (!params.containsKey("pickup_lat") || !params.containsKey("dropoff_lat")) {
            throw new IllegalArgumentException("The fare needs a pickup and a dropoff");
        }
        double km = distanceKm(Double.parseDouble(params.get("pickup_lat")),
                Double.parseDouble(params.get("pickup_lng")), Double.parseDouble(params.get("dropoff_lat")),
                Double.parseDouble(params.get("dropoff_lng")));
        double price = number(fleet, "base_fare", 0) + number(fleet, "per_km", 0) * km;
        String vehicleType = params.get("vehicle_type");
        if (vehicleType != null) {
            Matcher m = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"" + Pattern.quote(vehicleType) + "\"[^{}]*\\}")
                    .matcher(fleet);
            if (!m.find()) {
                throw new IllegalArgumentException("Unknown vehicle type " + vehicleType);
            }
            price *= number(m.group(), "fare_factor", 1);
        }
        price *= voucherFactor(params.get("voucher"));
        long start = params.containsKey("pickup_time") ? Long.parseLong(params.get("pickup_time"))
                : System.currentTimeMillis();
        long eta = start + (long) (km / KM_PER_HOUR * 3600000);
        Matcher currency = Pattern.compile("\"currency\"\\s*:\\s*\"([^\"]*)\"").matcher(fleet);
        return String.format(Locale.ROOT, "{\"price\":%.2f,\"currency\":\"%s\",\"eta\":%d}", price,
                currency.find() ? currency.group(1) : "", eta);
    }

    private static double voucherFactor(String voucher) {
        if (voucher == null) {
            return 1;
        }
        Double factor = VOUCHERS.get(voucher);
        if (factor == null) {
            throw new IllegalArgumentException("Unknown voucher " + voucher);
        }
        return factor;
    }

    /** Great-circle distance. */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A number member of the JSON text, or the fallback when it has none. */
    private static double number(String json, String name, double fallback) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : fallback;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
