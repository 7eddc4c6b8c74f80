/*
 * Wraps one shared OkHttp client, a cookie session and a disk cache of JSON responses, all held in
 * static fields that init fills, so init must run before any other call here. get reads through
 * the cache: it can hand the caller a cached copy at once and then the fresh network result, so
 * one request may reach the callback twice. send performs writes without caching, and getSync
 * blocks the calling thread. Every asynchronous result is posted to the main thread through MAIN.
 */
package com.briviro.news;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * okhttp + disk cache for the {@code /api/app/v1/} endpoints.
 * A read-through cache paints the cached copy first, then refreshes.
 */
public final class Api {
    static final String WWW = "https://www.news-site.example";
    static final String HI = "https://hindi.news-site.example";

    private Api() {}
    private static OkHttpClient http;
    private static Session session;
    private static File dir;

    /**
     * Only the first call builds anything; later calls return early, so the context passed first
     * decides the cache directory and cookie session. callTimeout bounds the whole call, retries
     * included, at 30s.
     */
    static void init(Context ctx) {
        if (http != null) return;
        dir = new File(ctx.getCacheDir(), "api");
        dir.mkdirs();
        session = new Session(ctx);
        http = new OkHttpClient.Builder()
                .cookieJar(session)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    static OkHttpClient client() { return http; }
    /** Drops the session cookies; the disk cache is kept. */
    static void clearCookies() { if (session != null) session.clear(); }
    /** Deletes every cached response. */
    static void clearCache() {
        // Needs init to have run; listFiles gives null if the directory is gone, and then nothing
        // is deleted.
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }
    static long cacheBytes() {
        // Sums only the files directly in the cache directory.
        long n = 0; File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) n += f.length();
        return n;
    }

    /** Base URL for the active language. */
    static String base() { return "hi".equals(Prefs.lang()) ? HI : WWW; }

    // ---- URL helpers ----

    static String v1(String subpath) { return base() + "/api/app/v1/" + subpath; }
    static String enc(String s) {
        // If encoding fails, the raw string is returned unchanged.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * For one get, ok can fire with fromCache true and then again with false; err is reported only
     * when no cached copy was delivered first.
     */
    public interface Cb { void err(String msg); void ok(JSONObject result, boolean fromCache); }

    // ---- Disk cache (one file per URL, named by its MD5) ----

    private static File cacheFile(String key) {
        try {
            // MD5 gives 16 bytes, which become 32 hex characters plus ".json", so each distinct
            // URL maps to a fixed file name.
            byte[] b = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return new File(dir, sb + ".json");
        } catch (Exception e) { return new File(dir, "x.json"); }
    }

    /**
     * Returns null for a missing file or any read error; the loop repeats because read may fill
     * fewer bytes than asked.
     */
    private static String readCache(File f) {
        try {
            if (!f.exists()) return null;
            byte[] d = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) {
                int at = 0;
                while (at < d.length) {
                    int n = in.read(d, at, d.length - at);
                    if (n < 0) break; at += n;
                }
            }
            return new String(d, "UTF-8");
        } catch (Exception e) { return null; }
    }

    // ---- GET with read-through cache ----

    private static Request.Builder req(String url) {
        return new Request.Builder().url(url)
                .header("User-Agent", "NewsReaderApp/3.0 (Android)")
                .header("Accept", "application/json");
    }

    static Call get(String url, boolean useCache, Cb cb) {
        final File f = cacheFile(url);
        boolean had = false;
        if (useCache) {
            String cached = readCache(f);
            if (cached != null) {
                // had becomes true only after the JSON parses, so a corrupt cache file counts as
                // no cached copy.
                try { JSONObject j = new JSONObject(cached); had = true;
                    MAIN.post(() -> cb.ok(j, true));
                } catch (Exception ignore) {}
            }
        }
        // An effectively final copy is needed so the anonymous callback can read it.
        final boolean fHad = had;
        Call c = http.newCall(req(url).build());
        c.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;                 // canceled calls never reach `cb`
                if (!fHad) {
                    // This fallback runs even when useCache was false, so a failed network call
                    // can still deliver cached data.
                    String cached = readCache(f);               // fall back to any cached copy
                    if (cached != null) {
                        try { JSONObject j = new JSONObject(cached);
                            MAIN.post(() -> cb.ok(j, true));
                            return;
                        } catch (Exception ignore) {}
                    }
                }
                MAIN.post(() -> cb.err("offline"));
            }
            @Override public void onResponse(Call call, Response resp) {
                try (Response r = resp) {
                    // The body is read before the status check so errorOf can pull an error
                    // message out of a failed response.
                    String body = r.body() == null ? "" : r.body().string();
                    if (r.isSuccessful()) {
                        // Parsing comes before writing, so a body that is not valid JSON throws to
                        // the catch below and is never cached.
                        final JSONObject j = new JSONObject(body);
                        // only successful responses are cached
                        try (FileOutputStream out = new FileOutputStream(f)) {
                            out.write(body.getBytes("UTF-8"));
                        } catch (Exception ignore) {}
                        MAIN.post(() -> cb.ok(j, false));
                    } else if (!fHad) {
                        String msg = errorOf(body, r.code());
                        MAIN.post(() -> cb.err(msg));
                    }
                    // a cached copy was already delivered - no error is reported then
                } catch (Exception e) {
                    if (!fHad) MAIN.post(() -> cb.err("bad data"));
                }
            }
        });
        return c;
    }

    /**
     * For a body {"error":"x"} this returns "x"; for a non-JSON body or an empty "error", a 404
     * gives "http 404".
     */
    private static String errorOf(String body, int code) {
        try {
            String e = new JSONObject(body).optString("error");
            if (!e.isEmpty()) return e;
        } catch (Exception ignore) {}
        return "http " + code;
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** POST / PUT / DELETE. Body may be null. */
    static Call send(String method, String url, JSONObject body, final Cb cb) {
        HttpUrl hu = HttpUrl.parse(url);
        String origin = hu == null ? WWW : (hu.scheme() + "://" + hu.host());
        RequestBody rb;
        if ("DELETE".equals(method) && body == null) rb = null; // other methods always send a body, "{}" if none given
        else rb = RequestBody.create(body == null ? "{}" : body.toString(), JSON);
        Call c = http.newCall(req(url).header("Origin", origin).method(method, rb).build());
        c.enqueue(new Callback() {
            // cb may be null, which makes the request fire-and-forget.
            @Override public void onFailure(Call ca, IOException e) { if (!ca.isCanceled() && cb != null) MAIN.post(() -> cb.err("offline")); }
            @Override public void onResponse(Call ca, Response resp) {
                try (Response r = resp) {
                    String s = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) { String m = errorOf(s, r.code()); if (cb != null) MAIN.post(() -> cb.err(m)); return; }
                    // An empty successful body is reported as an empty JSON object instead of a
                    // parse error.
                    final JSONObject j = s.isEmpty() ? new JSONObject() : new JSONObject(s);
                    if (cb != null) MAIN.post(() -> cb.ok(j, false));
                } catch (Exception e) { if (cb != null) MAIN.post(() -> cb.err("bad data")); }
            }
        });
        return c;
    }

    // ---- Synchronous GET (no cache, no callbacks) ----

    static JSONObject getSync(String url) {
        // Blocks until the response arrives, so it must not run on the main thread; any failure,
        // non-2xx status or bad JSON yields null.
        try (Response r = http.newCall(req(url).build()).execute()) {
            if (!r.isSuccessful() || r.body() == null) return null;
            return new JSONObject(r.body().string());
        } catch (Exception e) { return null; }
    }

    /**
     * Callbacks run on the main looper so they can update views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
}
