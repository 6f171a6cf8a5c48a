// Stand-in for the app's servers: the weather proxy (wtapi.example), the more-apps link
// (linkapp.example) and the IP location service (ipfind.co), computing every answer from the request.
//
// How the app's hosts reach it: the app keeps its URLs. The JVM runs with
// -Djdk.net.hosts.file=stubs/hosts (the three names -> 127.0.0.1); this server listens on
// 127.0.0.1:80 (http://wtapi.example/api.php, http://linkapp.example/moreapp.php) and 127.0.0.1:443
// (https://ipfind.co/me) with the self-signed certificate in target/standin.jks (password "standin",
// made by the pom's keytool step, SAN ipfind.co), which the JVM trusts through
// -Djavax.net.ssl.trustStore=target/standin.jks -Djavax.net.ssl.trustStorePassword=standin.
// Surefire's argLine sets all three; the tests call start() and stop().
//
// api.php?param=<URL-safe Base64 of "version=1&type=N&app_id=...&request=<url>">, answered with the
// standard Base64 of the UTF-8 answer: type=1 an ipfind key (text, remembered), type=2 a Dark Sky
// forecast for .../LAT,LNG, type=5 one day's hours for .../LAT,LNG,TIME, type=4 a Google geocoding
// answer for ...json?latlng=LAT,LNG or ...json?address=NAME. ipfind.co and linkapp.example answer raw JSON.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final String KEYSTORE = "target/standin.jks", PASSWORD = "standin";
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static volatile String ipCity = System.getProperty("standin.ip.city", "New York");
    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService executor;

    private StandInServer() {
    }

    public static synchronized void start() {
        if (http != null) return;
        HttpServer h = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS builds its table of curves once per JVM, from the first EC provider.
            // Under Robolectric that is Conscrypt, which rejects binary curves and so breaks every
            // TLS connection of the run: the table is built here with Conscrypt set aside.
            Provider conscrypt = Security.getProvider("Conscrypt");
            int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            if (conscrypt != null) Security.removeProvider(conscrypt.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
            }
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            });
            h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            h.createContext("/api.php", StandInServer::api);
            h.createContext("/moreapp.php", StandInServer::moreApp);
            h.setExecutor(executor);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/me", StandInServer::ipFind);
            s.setExecutor(executor);
            h.start();
            s.start();
            http = h;
            https = s;
        } catch (Exception e) {
            if (h != null) h.stop(0);
            if (executor != null) executor.shutdownNow();
            throw new IllegalStateException("stand-in server cannot start", e);
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        http = null;
        https = null;
    }

    /** The city (a name from cities.csv) where ipfind.co places this machine. */
    public static void setIpCity(String city) {
        ipCity = city;
    }

    private static void api(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            String q = new String(Base64.getUrlDecoder().decode(query(ex.getRequestURI().getRawQuery()).get("param")),
                    StandardCharsets.UTF_8);
            int at = q.indexOf("&request=");
            Map<String, String> p = query(q.substring(0, at));
            String request = q.substring(at + "&request=".length());
            String path = request.split("\\?")[0];
            String[] args = path.substring(path.lastIndexOf('/') + 1).split(",");
            switch (p.get("type")) {
                case "1":
                    body = String.format("%08x%08x", p.get("app_id").hashCode(), request.hashCode());
                    KEYS.add(body);
                    break;
                case "2":
                    body = json(new Forecast(Double.parseDouble(args[0]), Double.parseDouble(args[1]))
                            .forecast(System.currentTimeMillis() / 1000));
                    break;
                case "5":
                    body = json(new Forecast(Double.parseDouble(args[0]), Double.parseDouble(args[1]))
                            .timeMachine(Long.parseLong(args[2])));
                    break;
                case "4":
                    body = json(Cities.geocode(query(request.substring(request.indexOf('?') + 1))));
                    break;
                default:
                    throw new IllegalArgumentException("unknown type " + p.get("type"));
            }
        } catch (Exception e) {
            code = 400;
            body = json(error("Bad request: " + e));
        }
        send(ex, code, "text/plain; charset=utf-8", Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static void ipFind(HttpExchange ex) throws IOException {
        Cities.City c = Cities.byName(ipCity);
        if (!KEYS.contains(query(ex.getRequestURI().getRawQuery()).get("auth"))) {
            send(ex, 401, "application/json", json(error("Invalid or missing API key.")));
        } else if (c == null) {
            send(ex, 404, "application/json", json(error("No location for " + ipCity + ".")));
        } else {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ip_address", ex.getRemoteAddress().getAddress().getHostAddress());
            m.put("country", c.country);
            m.put("country_code", c.countryCode);
            m.put("city", c.name);
            m.put("region", c.region);
            m.put("latitude", c.lat);
            m.put("longitude", c.lng);
            send(ex, 200, "application/json; charset=utf-8", json(m));
        }
    }

    private static void moreApp(HttpExchange ex) throws IOException {
        String appId = query(ex.getRequestURI().getRawQuery()).get("app_id");
        if (appId == null || appId.isEmpty()) {
            send(ex, 400, "application/json", json(error("Missing app_id.")));
        } else {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("moreapp", "developer?id=" + appId);
            send(ex, 200, "application/json; charset=utf-8", json(m));
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':')
                        .append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        } else if (o instanceof List) {
            for (Object item : (List<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return "\"" + sb + "\"";
    }
}
