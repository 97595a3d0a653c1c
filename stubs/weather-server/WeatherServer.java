// Stands in for MET Norway's Locationforecast 2.0 server (api.met.no): answers the compact
// forecast from a JSON file. Run: java WeatherServer.java <port, 0 for any> <forecast.json>

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Serves the forecast file for any lat/lon with Last-Modified (the file's modification time)
 * and Expires, and answers 304 when If-Modified-Since is not older than the file. Prints the
 * URL format the app reads from the geocam.weather.url setting once it listens.
 */
public class WeatherServer {

    private static final String PATH = "/weatherapi/locationforecast/2.0/compact";

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    // How long a client may keep a forecast before asking again.
    private static final long EXPIRES_AFTER_S = 30 * 60;

    public static void main(String[] args) throws IOException {
        File forecast = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            long modifiedS = forecast.lastModified() / 1000;
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            Headers headers = exchange.getResponseHeaders();
            headers.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modifiedS)));
            headers.set("Expires", HTTP_DATE.format(Instant.now().plusSeconds(EXPIRES_AFTER_S)));
            if (since != null
                    && HTTP_DATE.parse(since, Instant::from).getEpochSecond() >= modifiedS) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = Files.readAllBytes(forecast.toPath());
                headers.set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println(
                "http://localhost:" + server.getAddress().getPort() + PATH + "?lat=%.4f&lon=%.4f");
    }
}
