/*
 * Stores app settings, topic follows, search history, story collections, the watchlist, price
 * alerts, places and an inbox in one private SharedPreferences file, which every method reaches
 * through the static field set by init. Plain settings are single typed keys; string lists are
 * JSON string arrays; story lists are JSON arrays of Story.toJson objects; the other collections
 * are raw JSON arrays. Each change reads the whole stored value, builds a new list and writes it
 * back with apply(). Toggles drop a matching entry, or else put a new one at the front, and return
 * true when the item is now present.
 */
package com.briviro.news;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Simple key-value preferences: reading settings, follows, and the stored story lists. */
public final class Prefs {
    /**
     * Null until init runs, so init must come before any other call here or sp dereferences null.
     */
    private static SharedPreferences sp;
    private Prefs() {}

    static void init(Context c) {
        // The application context is used so the static field never holds an Activity; later calls
        // keep the first instance.
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences("tr", Context.MODE_PRIVATE);
    }

    static String get(String k, String def) { return sp.getString(k, def); }
    static void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    static boolean bool(String k, boolean def) { return sp.getBoolean(k, def); }
    static void putBool(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    static int num(String k, int def) { return sp.getInt(k, def); }
    static void putNum(String k, int v) { sp.edit().putInt(k, v).apply(); }
    static long lng(String k, long def) { return sp.getLong(k, def); }
    static void putLng(String k, long v) { sp.edit().putLong(k, v).apply(); }

    static String lang() { return sp.getString("lang", "en"); }
    static void setLang(String l) { sp.edit().putString("lang", l).apply(); }

    static String theme() { return sp.getString("theme", "system"); }
    static void setTheme(String t) { sp.edit().putString("theme", t).apply(); }

    static float textScale() { return sp.getFloat("text", 1.0f); }
    static void setTextScale(float s) { sp.edit().putFloat("text", s).apply(); }

    /**
     * True only when "font" holds exactly "serif"; a missing key reads as "sans", so false.
     */
    static boolean serif() { return "serif".equals(sp.getString("font", "sans")); }

    static float lineSpacing() { return sp.getFloat("spacing", 1.42f); }

    // Topic follows, stored as "topic:<slug>" keys.
    static boolean following(String slug) { return list("follows").contains("topic:" + slug); }
    /**
     * List.remove returns true when the key was present, so now is false after an unfollow;
     * otherwise the key is appended. Example: "tech" not followed, remove gives false, now is
     * true, "topic:tech" is added.
     */
    static boolean toggleFollow(String slug) {
        List<String> f = list("follows");
        String key = "topic:" + slug;
        boolean now = !f.remove(key);
        if (now) f.add(key);
        putList("follows", f);
        return now;
    }

    static void putSpacing(float v) { sp.edit().putFloat("spacing", v).apply(); }

    static boolean dataSaver() { return sp.getBoolean("data_saver", false); }

    // Whether alerts are switched on.
    static boolean alerts() { return sp.getBoolean("alerts", false); }
    static void setAlerts(boolean v) { sp.edit().putBoolean("alerts", v).apply(); }
    // Whether the user has already been asked about alerts.
    static boolean askedAlerts() { return sp.getBoolean("asked_alerts", false); }
    static void setAskedAlerts() { sp.edit().putBoolean("asked_alerts", true).apply(); }

    // Time (epoch ms) up to which breaking stories count as seen; 0 when none yet.
    static long lastBreaking() { return sp.getLong("last_breaking", 0); }
    static void setLastBreaking(long ms) { sp.edit().putLong("last_breaking", ms).apply(); }

    // Ids already notified, as a capped ",id,id,…" string.
    static boolean notified(long id) { return sp.getString("notified", "").contains("," + id + ","); }
    static void markNotified(long id) {
        // The first write starts from "," so marking id 5 stores ",5,", the exact form notified
        // looks for.
        String s = sp.getString("notified", ",");
        // Once the string is over 600 characters only its last 300 are kept before the new id is
        // appended.
        if (s.length() > 600) s = s.substring(s.length() - 300); // keep the store bounded
        sp.edit().putString("notified", s + id + ",").apply();
    }

    /**
     * Unparseable stored text gives an empty list; a failure partway through keeps the entries
     * already read.
     */
    static List<String> list(String k) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString(k, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }
    static void putList(String k, List<String> v) {
        sp.edit().putString(k, new JSONArray(v).toString()).apply();
    }

    // --- stored story collections (saved / history / downloads) ---

    static List<Story> saved() { return stories("saved"); }
    static List<Story> history() { return stories("history"); }
    static List<Story> downloads() { return stories("downloads"); }

    /**
     * Each element goes through Story.from; a parse failure stops the loop and returns whatever
     * was already collected.
     */
    private static List<Story> stories(String k) {
        List<Story> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString(k, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(Story.from(a.getJSONObject(i)));
        } catch (Exception ignored) {}
        return out;
    }
    private static void putStories(String k, List<Story> arr) {
        JSONArray a = new JSONArray();
        for (Story s : arr) a.put(s.toJson());
        sp.edit().putString(k, a.toString()).apply();
    }

    /**
     * Decodes the whole saved list on each call and compares ids one by one.
     */
    static boolean isSaved(long id) {
        for (Story s : saved()) if (s.id == id) return true;
        return false;
    }
    static boolean isDownloaded(long id) {
        for (Story s : downloads()) if (s.id == id) return true;
        return false;
    }

    /** Toggles a story in the read-later list (capped at 300). Returns the new state. */
    static boolean toggleSaved(Story st) {
        // Every entry with st's id is dropped; if none matched, st goes to the front. The cap
        // keeps the first 300, so adding to a full list of 300 gives 301 and the oldest, last
        // entry falls off.
        List<Story> arr = saved();
        boolean removed = false;
        List<Story> next = new ArrayList<>();
        for (Story s : arr) {
            if (s.id == st.id) removed = true; else next.add(s);
        }
        if (!removed) next.add(0, st);
        if (next.size() > 300) next = next.subList(0, 300);
        putStories("saved", next);
        return !removed;
    }
    /**
     * Appends at the end, unlike toggleSaved, which inserts at the front; does nothing when the id
     * is already saved.
     */
    static void addSaved(Story st) { if (!isSaved(st.id)) { List<Story> a = saved(); a.add(st); putStories("saved", a); } }

    /**
     * The new story comes first, then older entries with other ids until 150 in total, so
     * reopening a story moves it to the top without duplicating it.
     */
    static void addHistory(Story st) {
        List<Story> arr = new ArrayList<>();
        arr.add(st);
        for (Story s : history()) {
            if (s.id != st.id && arr.size() < 150) arr.add(s);
        }
        putStories("history", arr);
    }
    static void clearHistory() { sp.edit().remove("history").apply(); }

    /**
     * Any copy with st's id is removed; when on is true st is put back at the front, when false it
     * is only removed.
     */
    static void setDownloaded(Story st, boolean on) {
        List<Story> arr = new ArrayList<>();
        if (on) arr.add(st);
        for (Story s : downloads()) if (s.id != st.id) arr.add(s);
        putStories("downloads", arr);
    }

    // Recent search terms, newest first.
    static List<String> recent() { return list("recent"); }
    /**
     * Queries shorter than two characters after trimming are ignored. Older terms equal to q,
     * ignoring case, are dropped and at most 8 are kept. Example: adding "Gold" to ["gold","oil"]
     * gives ["Gold","oil"].
     */
    static void addRecent(String q) {
        q = q.trim();
        if (q.length() < 2) return;
        List<String> arr = new ArrayList<>();
        arr.add(q);
        for (String s : recent()) {
            if (!s.equalsIgnoreCase(q) && arr.size() < 8) arr.add(s);
        }
        putList("recent", arr);
    }
    static void clearRecent() { sp.edit().remove("recent").apply(); }

    // Watchlist entries as {s,n,y}, newest first.
    static JSONArray watchlist() {
        // Stored text that does not parse gives an empty array, so callers never get null.
        try { return new JSONArray(sp.getString("watch", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    static boolean inWatch(String s) {
        JSONArray a = watchlist();
        // Matches on the exact "s" field of each entry.
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optJSONObject(i).optString("s"))) return true;
        return false;
    }
    /**
     * The same toggle shape as toggleSaved with no size cap; the new {s,n,y} object is placed
     * first and the remaining entries are copied after it.
     */
    static boolean toggleWatch(String s, String n, String y) {
        JSONArray a = watchlist();
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (s.equals(o.optString("s"))) removed = true; else next.put(o);
        }
        if (!removed) {
            JSONArray add = new JSONArray();
            // JSONObject.put declares the checked JSONException, hence the try.
            try { add.put(new JSONObject().put("s", s).put("n", n).put("y", y)); } catch (Exception ignored) {}
            for (int i = 0; i < next.length(); i++) add.put(next.opt(i));
            next = add;
        }
        sp.edit().putString("watch", next.toString()).apply();
        return !removed;
    }

    // --- Price alerts ---------------------------------------------------------
    // Each entry: {"s","n","above","below"}; read by the price worker.
    static JSONArray priceAlerts() {
        // Returns an empty array on a parse failure; putPriceAlerts replaces the whole stored list
        // with whatever the caller passes.
        try { return new JSONArray(sp.getString("price_alerts", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    static void putPriceAlerts(JSONArray a) { sp.edit().putString("price_alerts", a.toString()).apply(); }

    // ── Saved places ──────────────────────────────────────────────────────────
    // [{name,lat,lon}], newest first.
    static JSONArray places() {
        try { return new JSONArray(sp.getString("places", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * A place matches when both latitude and longitude are within 0.02 degrees, a box rather than
     * a circle. Example: stored lat 12.985 against 12.97 differs by 0.015 and matches.
     */
    static boolean isPlace(double lat, double lon) {
        JSONArray a = places();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (Math.abs(o.optDouble("lat") - lat) < 0.02 && Math.abs(o.optDouble("lon") - lon) < 0.02) return true;
        }
        return false;
    }
    /** Toggle a place. Returns true if it is now added. Keeps at most 8 places. */
    static boolean togglePlace(String name, double lat, double lon) {
        // Every stored place inside the 0.02 box is removed, which can be more than one. When
        // nothing matched, the new place goes first followed by at most 7 older ones, 8 in total.
        JSONArray a = places();
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (Math.abs(o.optDouble("lat") - lat) < 0.02 && Math.abs(o.optDouble("lon") - lon) < 0.02) removed = true;
            else next.put(o);
        }
        if (!removed) {
            JSONArray add = new JSONArray();
            try { add.put(new JSONObject().put("name", name).put("lat", lat).put("lon", lon)); } catch (Exception ignored) {}
            for (int i = 0; i < next.length() && i < 7; i++) add.put(next.opt(i));
            next = add;
        }
        sp.edit().putString("places", next.toString()).apply();
        return !removed;
    }

    // ── Inbox ─────────────────────────────────────────────────────────────────
    // Newest first, capped at 80 entries, with an unread counter.
    static JSONArray inbox() {
        try { return new JSONArray(sp.getString("inbox", "[]")); } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * ev goes first followed by up to 79 older events, so 80 at most. The unread count is raised
     * in the same editor, so the list and the counter are written together.
     */
    static void addInbox(JSONObject ev) {
        JSONArray a = inbox();
        JSONArray next = new JSONArray();
        next.put(ev);
        for (int i = 0; i < a.length() && i < 79; i++) next.put(a.opt(i));
        sp.edit().putString("inbox", next.toString()).putInt("inbox_unread", sp.getInt("inbox_unread", 0) + 1).apply();
    }
    static int inboxUnread() { return sp.getInt("inbox_unread", 0); }
    /**
     * Only resets the counter; the events stay stored.
     */
    static void markInboxRead() { sp.edit().putInt("inbox_unread", 0).apply(); }
    /**
     * Removes the events and zeroes the unread count in one edit.
     */
    static void clearInbox() { sp.edit().remove("inbox").putInt("inbox_unread", 0).apply(); }
}
