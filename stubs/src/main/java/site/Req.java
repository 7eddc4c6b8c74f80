package site;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in site: one request to the news site's JSON API as its handlers read it. */
final class Req {
    final String method, path, host;
    /** True on hindi.news-site.example, the Hindi edition. */
    final boolean hindi;
    private final HttpExchange x;
    private final Map<String, String> query = new HashMap<>();
    private final byte[] raw;
    private JSONObject body;

    Req(HttpExchange x) throws IOException {
        this.x = x;
        method = x.getRequestMethod();
        path = x.getRequestURI().getPath();
        String h = x.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        hindi = host.startsWith("hindi.");
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            query.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        raw = x.getRequestBody().readAllBytes();
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** A query parameter, URL-decoded, or null. */
    String q(String name) { return query.get(name); }

    /** The JSON request body, or an empty JSONObject. */
    JSONObject body() {
        if (body == null) {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            try { body = s.isEmpty() ? new JSONObject() : new JSONObject(s); }
            catch (JSONException e) { throw new Fail(400, "bad request body"); }
        }
        return body;
    }

    /** A request cookie, or null. */
    String cookie(String name) {
        List<String> hs = x.getRequestHeaders().get("Cookie");
        if (hs != null) for (String h : hs) for (String c : h.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
        }
        return null;
    }

    /** Adds a response header (Set-Cookie, Location ...). */
    void header(String name, String value) { x.getResponseHeaders().add(name, value); }
}
