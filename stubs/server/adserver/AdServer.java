// Stand-in for the in-house ad network's ad server (an ad service, which is not rebuilt): a small
// JDK-only HTTP server on 127.0.0.1. It answers GET /ads/v1/ad_unit/{unitId} with that unit's ads
// from stubs/server/ads.properties, serves stubs/server/placeholder.png as every creative's image
// and answers the tracking URLs under /track/ with 200, counting the hits. It is the mediation SDK's
// config server too: GET /adsdk/v2/config (or v3) answers stubs/server/adconfig.json.
// Alone, from the project root: java stubs/server/adserver/AdServer.java [port]   (default 8080)
// In-process (tests): int port = AdServer.start(0);   then point the SDK at it with
// -Dlearnings.baseUrl=http://127.0.0.1:<port>/ads/v1/ and the mediation SDK with -Dadsdk.baseUrl=http://127.0.0.1:<port>/
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    /** The data files' folder, relative to the project root (the working directory). */
    private static final Path DATA_DIR = Paths.get("stubs", "server");

    private static final Map<String, AtomicInteger> sHits = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AdServer on http://127.0.0.1:" + port
                + "/ ; start the app with -Dlearnings.baseUrl=http://127.0.0.1:" + port + "/ads/v1/"
                + " -Dadsdk.baseUrl=http://127.0.0.1:" + port + "/");
    }

    /** Serves on 127.0.0.1 at the given port (0: a free one) and returns the bound port. */
    public static int start(int port) throws IOException {
        // The route table: path prefix -> handler. A new route is one more line here.
        Map<String, HttpHandler> routes = new LinkedHashMap<>();
        routes.put("/ads/v1/ad_unit/", AdServer::adUnit);
        routes.put("/creative/", AdServer::creative);
        routes.put("/track/", AdServer::track);
        routes.put("/adsdk/", AdServer::adConfig);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
            server.createContext(route.getKey(), route.getValue());
        }
        server.start();
        return server.getAddress().getPort();
    }

    /** How often the tracking URL with this path (e.g. "/track/imp/ad_banner_1") was hit. */
    public static int hits(String path) {
        AtomicInteger count = sHits.get(path);
        return count == null ? 0 : count.get();
    }

    /** {"status":..,"data":{"ads":[..]}}: the unit's ads, none for an unknown unit. */
    private static void adUnit(HttpExchange exchange) throws IOException {
        String unitId = exchange.getRequestURI().getPath().substring("/ads/v1/ad_unit/".length());
        String appId = exchange.getRequestHeaders().getFirst("productionId");
        if (appId == null || appId.isEmpty()) {
            send(exchange, 200, "application/json",
                    "{\"status\":{\"code\":1001,\"message\":\"unknown app\"}}");
            return;
        }
        Properties units = new Properties();
        try (Reader reader = Files.newBufferedReader(DATA_DIR.resolve("ads.properties"), StandardCharsets.UTF_8)) {
            units.load(reader);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String ads = units.getProperty(unitId, "[]").replace("{base}", base);
        send(exchange, 200, "application/json",
                "{\"status\":{\"code\":0,\"message\":\"ok\"},\"data\":{\"ads\":" + ads + "}}");
    }

    /** The mediation SDK's config, whose placements use the units of ads.properties. */
    private static void adConfig(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/adsdk/v[23]/config")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "application/json", Files.readAllBytes(DATA_DIR.resolve("adconfig.json")));
    }

    /** Every creative is the one placeholder image. */
    private static void creative(HttpExchange exchange) throws IOException {
        send(exchange, 200, "image/png", Files.readAllBytes(DATA_DIR.resolve("placeholder.png")));
    }

    private static void track(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int count = sHits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        System.out.println("AdServer: " + path + " hit " + count + " time(s)");
        send(exchange, 200, "text/plain", "ok");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
