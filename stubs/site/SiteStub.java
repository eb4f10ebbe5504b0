/*
 * Stand-in for the site portal-site.example, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 that answers the two app routes MainActivity calls, gate and startup-notice, under
 * /wp-json/sellator-app/v1/ and in the ?rest_route= form. The test JVM reaches it through settings
 * only (stubs/hosts as jdk.net.hosts.file and the keystore made by keytool as trust store, see
 * pom.xml); the app's URLs stay as they are.
 *
 * The gate is a membership check and stays in force: a request with no session or an unknown one
 * is logged out, and a session is free unless the caller's own setTier call gives it VIP.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStub {
    public static final String SESSION_COOKIE = "sellator_session";
    private static final String ROUTE_PREFIX = "/sellator-app/v1/";

    /** Session id to tier: "free", "vip" or "vip_pro". */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private volatile JSONObject notice;
    private volatile boolean prettyRoutes = true;
    private HttpsServer server;

    public void start() throws Exception {
        String keystore = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Logs a new user in; the session starts free. */
    public String newSession() {
        String id = UUID.randomUUID().toString();
        sessions.put(id, "free");
        return id;
    }

    public void setTier(String session, String tier) {
        sessions.replace(session, tier);
    }

    public void setNotice(JSONObject value) {
        notice = value;
    }

    /** A site without pretty permalinks answers only the ?rest_route= form. */
    public void setPrettyRoutes(boolean enabled) {
        prettyRoutes = enabled;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        if (route.startsWith("/wp-json/")) {
            route = prettyRoutes ? route.substring("/wp-json".length()) : "";
        } else {
            route = queryParameter(exchange.getRequestURI().getRawQuery(), "rest_route");
        }
        try {
            if ((ROUTE_PREFIX + "gate").equals(route)) {
                reply(exchange, 200, gate(exchange.getRequestHeaders().getFirst("Cookie")));
            } else if ((ROUTE_PREFIX + "startup-notice").equals(route)) {
                reply(exchange, 200, startupNotice());
            } else {
                reply(exchange, 404, new JSONObject().put("success", false).put("reason", "rest_no_route"));
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private JSONObject gate(String cookieHeader) throws JSONException {
        String tier = null;
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) tier = sessions.get(pair[1]);
            }
        }
        boolean vip = "vip".equals(tier) || "vip_pro".equals(tier);
        return new JSONObject()
                .put("success", true)
                .put("logged_in", tier != null)
                .put("vip_active", vip)
                .put("tier", tier == null ? "guest" : tier);
    }

    private JSONObject startupNotice() throws JSONException {
        JSONObject current = notice;
        return new JSONObject()
                .put("success", true)
                .put("active", current != null)
                .put("configured_active", current != null)
                .put("version", "stub-1")
                .put("reason", current != null ? "configured" : "no_notice")
                .put("notice", current == null ? JSONObject.NULL : current);
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) return "";
        for (String part : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && name.equals(pair[0])) return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
