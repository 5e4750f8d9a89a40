/*
 * Stand-in for the online weather service, which can't be reached here. Serves the one call that
 * fetchWeather makes, GET /v1/forecast?latitude=..&longitude=..&current=..&timezone=.., on this
 * machine, answering the `current` fields it reads with values worked out from the position: a
 * plain climate model (warmer near the equator, wetter and windier with longitude and latitude
 * bands), at the current time in the requested time zone. Not the real service.
 *
 * Run: java stubs/WeatherStub.java [port]   (prints "listening on PORT" when ready)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
        server.createContext("/v1/forecast", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            int status = 200;
            String body;
            try {
                double lat = Double.parseDouble(query.get("latitude"));
                double lon = Double.parseDouble(query.get("longitude"));
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException();
                ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "UTC"));
                String time = ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
                double temperature = 30 - 0.45 * Math.abs(lat);
                double precipitation = Math.max(0, Math.sin(Math.toRadians(lon * 3)) * 4);
                double wind = 5 + Math.abs(Math.cos(Math.toRadians(lat * 2))) * 20;
                body = String.format(Locale.ROOT,
                    "{\"latitude\":%.4f,\"longitude\":%.4f,\"timezone\":\"%s\",\"current\":{\"time\":\"%s\",\"temperature_2m\":%.1f,\"precipitation\":%.1f,\"wind_speed_10m\":%.1f}}",
                    lat, lon, zone.getId(), time, temperature, precipitation, wind);
            } catch (RuntimeException invalid) {
                status = 400;
                body = "{\"error\":true,\"reason\":\"Invalid latitude, longitude or timezone\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }
}
