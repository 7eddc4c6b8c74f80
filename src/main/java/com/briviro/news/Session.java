/*
 * Cookies live in a ConcurrentHashMap keyed by name, domain and path, so a cookie with the same
 * triple replaces the stored one. The constructor loads the saved JSON once; saveFromResponse and
 * clear rewrite the whole set after each change. Only persistent cookies are written, so session
 * cookies last only as long as this object. loadForRequest drops expired entries while scanning
 * and returns those matching the URL.
 */
package com.briviro.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists OkHttp cookies to private SharedPreferences so persistent cookies
 * survive app restarts. Stored as a JSON array parsed with org.json.
 */
final class Session implements CookieJar {
    private final SharedPreferences sp;
    private final java.util.concurrent.ConcurrentHashMap<String,Cookie> jar = new java.util.concurrent.ConcurrentHashMap<>();

    Session(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences("tr_cookies", Context.MODE_PRIVATE);
        // A malformed entry stops loading there: cookies already put stay, later ones are lost.
        try {
            JSONArray arr = new JSONArray(sp.getString("c", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Cookie.Builder b = new Cookie.Builder().name(o.getString("n")).value(o.getString("v"))
                        .path(o.optString("p", "/")).expiresAt(o.getLong("e"));
                if (o.optBoolean("h")) b.hostOnlyDomain(o.getString("d")); else b.domain(o.getString("d"));
                if (o.optBoolean("s")) b.secure();
                if (o.optBoolean("ho")) b.httpOnly();
                Cookie c = b.build();
                jar.put(key(c), c);
            }
        } catch (Exception ignored) {}
    }
    private static String key(Cookie c) { return c.name() + "|" + c.domain() + "|" + c.path(); }

    @Override public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie c : cookies) {
            // A cookie already expired on arrival is how a server deletes one, so the stored
            // cookie with that key is removed instead of saved.
            if (c.expiresAt() < System.currentTimeMillis()) jar.remove(key(c));
            else jar.put(key(c), c);
        }
        persist();
    }
    @Override public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie c : jar.values()) {
            // Expired entries removed here reach storage only at the next persist().
            if (c.expiresAt() < now) { jar.remove(key(c)); continue; }
            if (c.matches(url)) out.add(c);
        }
        return out;
    }
    synchronized void clear() { jar.clear(); persist(); }
    private void persist() {
        try {
            JSONArray arr = new JSONArray();
            for (Cookie c : jar.values()) {
                if (!c.persistent()) continue;
                arr.put(new JSONObject().put("n", c.name()).put("v", c.value()).put("d", c.domain())
                        .put("p", c.path()).put("e", c.expiresAt()).put("h", c.hostOnly())
                        .put("s", c.secure()).put("ho", c.httpOnly()));
            }
            // apply() updates the in-memory prefs at once and writes to disk in the background.
            sp.edit().putString("c", arr.toString()).apply();
        } catch (Exception ignored) {}
    }
}
