package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the news site's JSON API, written from the app's callers: an HTTPS server on 127.0.0.1:443 for
 * www.news-site.example and hindi.news-site.example that hands each request to the handler routed for its path.
 */
public final class Site {
    /** Answers one request: a JSONObject or JSONArray (200), a Reply, or throws Fail. */
    public interface Handler { Object handle(Req r) throws Exception; }

    static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static volatile Long clock; // fixed time in ms, or null for the real clock

    private Site() {}

    /** Routes an exact path, e.g. route("GET", "/api/app/v1/feed", ...). */
    static void route(String method, String path, Handler h) { routes.put(method + " " + path, h); }

    /** The stand-in's clock in epoch ms: real, unless fixed by -Dsite.clock or POST /_site/clock. */
    static long now() { Long c = clock; return c != null ? c : System.currentTimeMillis(); }

    private static Long at(String iso) { return iso == null ? null : OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }

    public static void main(String[] args) throws Exception {
        clock = at(System.getProperty("site.clock"));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore", "target/site/site.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        route("POST", "/_site/clock", r -> {
            JSONObject b = r.body();
            clock = at(b.isNull("at") ? null : b.getString("at"));
            return new JSONObject().put("now", now());
        });
        Content.register();
        Accounts.register();
        Markets.register();
        Cricket.register();
        Weather.register();

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.setExecutor(Executors.newFixedThreadPool(8));
        s.createContext("/", Site::serve);
        s.start();
        System.out.println("site: listening on https://127.0.0.1:443");
    }

    private static void serve(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Req r = new Req(x);
            Handler h = routes.get(r.method + " " + r.path);
            if (h == null) throw new Fail(404, "not found");
            Object o = h.handle(r);
            if (o instanceof Reply) { Reply p = (Reply) o; status = p.status; type = p.type; body = p.body; }
            else body = String.valueOf(o).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            body = error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error(String.valueOf(e.getMessage()));
        }
        System.out.println(status + " " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + x.getRequestURI());
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    private static byte[] error(String m) { return new JSONObject().put("error", m).toString().getBytes(StandardCharsets.UTF_8); }
}
