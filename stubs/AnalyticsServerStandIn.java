// Stand-in for the two servers the library talks to, which cannot be had here: the app's analytics
// server (POST /auth, /refresh, /process) and the public-IP service (GET /). It serves both on
// 127.0.0.1 and prints a line for each request it answers.
// Run: java stubs/AnalyticsServerStandIn.java <port> <secret key> <api key>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes each request by method and path in handle. /auth and /refresh issue a new pair of access
 * and refresh tokens, whose expiry times are held only in in-memory maps. /process decrypts and
 * prints a batch if its bearer token is still live. A rejected key or token gives 401, malformed
 * input gives 400, and an unknown route gives 404.
 */
public class AnalyticsServerStandIn {
    static final long ACCESS_SECONDS = 3600, REFRESH_SECONDS = 86400;
    static final Map<String, Long> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static String secretKey, apiKey;

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/AnalyticsServerStandIn.java <port> <secret key> <api key>");
            System.exit(2);
        }
        secretKey = args[1];
        apiKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AnalyticsServerStandIn::handle);
        server.start();
        System.out.println("analytics server and IP service stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            switch (request) {
                case "GET /" -> answer = exchange.getRemoteAddress().getAddress().getHostAddress();
                case "POST /auth" -> {
                    boolean known = apiKey.equals(((Map<?, ?>) Json.parse(body)).get("api_key"));
                    answer = known ? newTokenPair() : null;
                }
                case "POST /refresh" -> answer = isLive(refreshTokens, ((Map<?, ?>) Json.parse(body)).get("refresh_token"))
                        ? newTokenPair() : null;
                case "POST /process" -> {
                    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                    answer = isLive(accessTokens, authorization.replaceFirst("^Bearer ", "")) ? process(body) : null;
                }
                default -> {
                    status = 404;
                    answer = "not found";
                }
            }
            if (answer == null) {
                status = 401;
                answer = "{\"message\": \"unauthorized\"}";
            }
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            status = 400;
            answer = "{\"message\": \"bad request: " + e + "\"}";
        }
        System.out.println(request + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static boolean isLive(Map<String, Long> tokens, Object token) {
        Long expiry = tokens.get(String.valueOf(token));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    static String newTokenPair() {
        return "{\"access_token\": " + newToken(accessTokens, ACCESS_SECONDS)
                + ", \"refresh_token\": " + newToken(refreshTokens, REFRESH_SECONDS) + "}";
    }

    static String newToken(Map<String, Long> tokens, long seconds) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, System.currentTimeMillis() + seconds * 1000);
        return "{\"token\": \"" + token + "\", \"expires_in\": " + seconds + "}";
    }

    // Decrypts the batch as DataEncryptor encrypts it: Base64 of a 16-byte nonce, then AES/GCM
    // ciphertext with a 128-bit tag, keyed by the secret key's UTF-8 bytes.
    static String process(String body) throws java.security.GeneralSecurityException {
        Map<?, ?> data = (Map<?, ?>) Json.parse(body);
        byte[] encrypted = Base64.getDecoder().decode((String) ((Map<?, ?>) data.get("request")).get("enRequest"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(encrypted, 0, 16)));
        String batch = new String(cipher.doFinal(Arrays.copyOfRange(encrypted, 16, encrypted.length)), StandardCharsets.UTF_8);
        Map<?, ?> records = (Map<?, ?>) Json.parse(batch);
        System.out.println("batch of event type " + data.get("eventType") + ", " + records.size() + " records:");
        records.keySet().stream().map(String::valueOf).sorted().forEach(time -> {
            Map<?, ?> record = (Map<?, ?>) records.get(time);
            System.out.println("  " + time + "  target " + record.get("targetUrl") + "  referrer " + record.get("referrerUrl")
                    + "  ip " + record.get("ip") + "  time on page " + record.get("timeOnPage") + " ms");
        });
        return "{\"message\": \"" + records.size() + " records received\"}";
    }

    /** Reads JSON into maps, lists, strings, numbers, booleans and null. */
    static class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            if (json.skipSpace() < text.length()) throw new IllegalArgumentException("text after JSON value");
            return value;
        }

        int skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            return at;
        }

        char next() {
            if (skipSpace() >= text.length()) throw new IllegalArgumentException("JSON ends early");
            return text.charAt(at++);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (text.charAt(skipSpace()) == '}') { at++; return map; }
                do {
                    if (next() != '"') throw new IllegalArgumentException("JSON key expected at " + at);
                    String key = string();
                    if (next() != ':') throw new IllegalArgumentException("':' expected at " + at);
                    map.put(key, value());
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("'}' expected at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (text.charAt(skipSpace()) == ']') { at++; return list; }
                do {
                    list.add(value());
                    c = next();
                } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("']' expected at " + at);
                return list;
            }
            if (c == '"') return string();
            int start = --at;
            while (at < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            };
        }

        String string() {
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    switch (c) {
                        case 'n' -> c = '\n';
                        case 't' -> c = '\t';
                        case 'r' -> c = '\r';
                        case 'b' -> c = '\b';
                        case 'f' -> c = '\f';
                        case 'u' -> {
                            c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        }
                        default -> { } // \" \\ \/ stand for themselves
                    }
                }
                out.append(c);
            }
            return out.toString();
        }
    }
}
