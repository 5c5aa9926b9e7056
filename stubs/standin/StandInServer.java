// Stand-in for three servers that can't be had here, on loopback (the JDK's com.sun.net.httpserver):
// the 37 SDK's token check (/verify/token/), the game's own server (/game/upload keeps each player's
// last record, /game/result answers whether the player's purchase is paid) and a web page (/) whose
// Date header the time thread reads. start() points verify.url, time.url and server.url at it.
package standin;

import com.sqwan.msdk.SQwanCore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    private static final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, "<html></html>"));
        server.createContext("/verify/token/", exchange -> answer(exchange, verify(query(exchange))));
        server.createContext("/game/upload", exchange -> {
            Map<String, String> record = query(exchange);
            records.put(record.get("lName"), record);
            answer(exchange, "{\"state\":1,\"data\":{}}");
        });
        server.createContext("/game/result", exchange -> answer(exchange,
                "{\"state\":1,\"data\":{\"purchased\":" + paid.contains(query(exchange).get("lName")) + "}}"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("verify.url", base + "/verify/token/");
        System.setProperty("time.url", base + "/");
        System.setProperty("server.url", base + "/game");
    }

    /** The last record that the game's server got for a player, or null. */
    public static Map<String, String> record(String lName) {
        return records.get(lName);
    }

    /** The payment platform's callback: the role's order is paid. */
    public static void paid(String roleId) {
        paid.add(roleId);
    }

    private static String verify(Map<String, String> query) {
        String uid = SQwanCore.uidOf(query.get("token"));
        String sign = md5(query.get("gid") + query.get("time") + SQwanCore.getInstance().appKey());
        if (uid == null || !sign.equals(query.get("sign"))) {
            return "{\"state\":0}";
        }
        return "{\"state\":1,\"data\":{\"uid\":\"" + uid + "\"}}";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
