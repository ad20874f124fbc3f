/*
 * STAND-IN, not the shop's code: a small working replacement for product-service and
 * sales-service, which the statistics service calls and which cannot be had here, and a plain
 * stand-in for the sign-in service that hands users their tokens. JDK only.
 *
 *   java stubs/ShopStub.java [port]        serves GET /api/products/active and
 *                                          GET /api/sales/baskets?after=&limit= (default port 8089)
 *   java stubs/ShopStub.java token ROLE    prints a token for ADMIN, WAREHOUSE, CASHIER or SHELF_STOCKER
 *
 * Data is read on every request from stubs/products.txt and stubs/sales.txt (see their first
 * lines for the format). Like the real services it answers 401 unless the call carries a Bearer
 * token signed with the shared secret, JWT_SECRET, the same as the service's.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShopStub {

    static final String SECRET = Objects.requireNonNull(System.getenv("JWT_SECRET"), "JWT_SECRET is not set");
    static final Path DATA = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final Map<String, String> MACS = Map.of("HS256", "HmacSHA256", "HS384", "HmacSHA384", "HS512", "HmacSHA512");
    static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("token")) {
            System.out.println(token(args[1].toUpperCase()));
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/products/active", exchange -> answer(exchange, ShopStub::products));
        server.createContext("/api/sales/baskets", exchange -> answer(exchange, ShopStub::baskets));
        server.start();
        System.out.println("product-service and sales-service stand-in on http://localhost:" + port);
    }

    interface Handler {
        String json(Map<String, String> query) throws IOException;
    }

    static void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            if (!signed(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\":\"unauthorized\"}";
            } else {
                body = handler.json(query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":" + str(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** products.txt: id|name|salePrice|unitOfMeasure|active|group,group */
    static String products(Map<String, String> query) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String[] p : rows("products.txt")) {
            if (Boolean.parseBoolean(p[4])) {
                String groups = p.length > 5 && !p[5].isBlank()
                        ? List.of(p[5].split(",")).stream().map(ShopStub::str).collect(Collectors.joining(","))
                        : "";
                rows.add("{\"id\":" + str(p[0]) + ",\"name\":" + str(p[1]) + ",\"salePrice\":" + p[2]
                        + ",\"unitOfMeasure\":" + str(p[3]) + ",\"groupNames\":[" + groups + "]}");
            }
        }
        return "[" + String.join(",", rows) + "]";
    }

    /** sales.txt: saleId|completedAt|articleId:quantity,articleId:quantity */
    static String baskets(Map<String, String> query) throws IOException {
        Instant after = Instant.parse(query.getOrDefault("after", Instant.EPOCH.toString()));
        int limit = Integer.parseInt(query.getOrDefault("limit", "500"));
        List<String[]> sales = new ArrayList<>(rows("sales.txt"));
        sales.removeIf(sale -> !Instant.parse(sale[1]).isAfter(after));
        sales.sort(Comparator.comparing(sale -> Instant.parse(sale[1])));
        List<String> rows = new ArrayList<>();
        for (String[] sale : sales.subList(0, Math.min(limit, sales.size()))) {
            List<String> ids = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            for (String line : sale[2].split(",")) {
                String[] part = line.trim().split(":");
                if (!ids.contains(str(part[0]))) {
                    ids.add(str(part[0]));
                }
                lines.add("{\"articleId\":" + str(part[0]) + ",\"quantity\":" + part[1] + "}");
            }
            rows.add("{\"saleId\":" + str(sale[0]) + ",\"completedAt\":" + str(sale[1])
                    + ",\"articleIds\":[" + String.join(",", ids) + "],\"lines\":[" + String.join(",", lines) + "]}");
        }
        return "[" + String.join(",", rows) + "]";
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\|"));
            }
        }
        return rows;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** True for "Bearer <token>" whose HMAC signature matches the shared secret and that has not expired. */
    static boolean signed(String header) {
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = header.substring(7).trim().split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            String head = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher alg = Pattern.compile("\"alg\"\\s*:\\s*\"(\\w+)\"").matcher(head);
            if (!alg.find() || !MACS.containsKey(alg.group(1))) {
                return false;
            }
            byte[] expected = hmac(MACS.get(alg.group(1)), parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return false;
            }
            Matcher exp = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)").matcher(payload);
            // A token without exp is refused here. The jjwt parser in JwtAuthenticationFilter
            // accepts a token with no exp as never expiring.
            return exp.find() && Long.parseLong(exp.group(1)) > Instant.now().getEpochSecond();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A token for the role, valid for an hour, with the claims that ServiceCallConfig writes. */
    static String token(String role) throws Exception {
        long now = Instant.now().getEpochSecond();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", UUID.randomUUID().toString());
        claims.put("username", role.toLowerCase());
        claims.put("fullName", "Потребител " + role);
        claims.put("role", role);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        String payload = claims.entrySet().stream()
                .map(e -> str(e.getKey()) + ":" + (e.getValue() instanceof String s ? str(s) : e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        String unsigned = B64.encodeToString("{\"alg\":\"HS512\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + B64.encodeToString(hmac("HmacSHA512", unsigned));
    }

    static byte[] hmac(String algorithm, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
