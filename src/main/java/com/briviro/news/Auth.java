/*
 * Keeps the signed-in user record and talks to the site's account endpoints. Each sign-in,
 * sign-up, reset and delete action posts through Api.send and reports back through a Done
 * callback. Login and code exchange then call refresh, which reloads /api/me into the shared
 * static user, folds the account's follows and watchlist into Prefs, and then runs syncBookmarks.
 * The push methods mirror local changes to the server only while user is non-null, and they ignore
 * the reply. in, name and email all read that same user field, so they change as soon as refresh,
 * logout or delete sets it.
 */
package com.briviro.news;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account session and sync against the site's /api/* endpoints. */
final class Auth {
    private Auth() {}

    /**
     * Callback for every account action; message is empty on success and carries the server or
     * exception text on failure.
     */
    interface Done { void done(boolean ok, String message); }

    /** Last known user (null = guest). Populated by {@link #refresh(Runnable)}. */
    static JSONObject user = null;

    static boolean in() { return user != null; }
    static String name() { return user == null ? "" : user.optString("name"); }
    static String email() { return user == null ? "" : user.optString("email"); }

    private static String site(String path) { return Api.base() + path; }

    /** GETs /api/me and refreshes {@link #user}; calls {@code after} when done (or on error). */
    static void refresh(Runnable after) {
        Api.get(site("/api/me"), false, new Api.Cb() {
            public void ok(JSONObject j, boolean cached) {
                // isNull is true both for a missing key and for JSON null, so either case leaves
                // the app as a guest; an error reply leaves the previous user untouched.
                user = j.isNull("user") ? null : j.optJSONObject("user");
                if (user != null) mergeKeys(j);
                if (after != null) after.run();
            }
            public void err(String m) { if (after != null) after.run(); }
        });
    }

    /** Adopt the account's follows/watchlist entries that are missing locally. */
    private static void mergeKeys(JSONObject me) {
        JSONArray f = me.optJSONArray("follows");
        if (f != null) {
            List<String> have = Prefs.list("follows");
            for (int i = 0; i < f.length(); i++) {
                String k = f.optString(i);
                // Only keys with the topic: prefix are adopted, and the contains check keeps
                // duplicates out; local follows are never removed.
                if (k.startsWith("topic:") && !have.contains(k)) have.add(k);
            }
            Prefs.putList("follows", have);
            // The scheduler is resynced whenever the account sends a follows array, even when no
            // new key was added.
            Scheduler.sync(App.ctx());
        }
        JSONArray w = me.optJSONArray("watchlist");
        if (w != null) {
            for (int i = 0; i < w.length(); i++) {
                String sym = w.optString(i);
                // The inWatch check matters because toggleWatch would remove a symbol that is
                // already present; for example "INFY" is added with "INFY.NS" as its third
                // argument.
                if (!Prefs.inWatch(sym)) Prefs.toggleWatch(sym, sym, sym + ".NS");
            }
        }
    }

    static void login(String email, String pw, Done d) {
        try {
            JSONObject body = new JSONObject().put("email", email).put("password", pw);
            Api.send("POST", site("/api/auth/login"), body, new Api.Cb() {
                public void ok(JSONObject j, boolean c) {
                    // Bookmark sync waits for refresh, because pushBookmark and the fetch in
                    // syncBookmarks only act once user is set.
                    refresh(() -> { syncBookmarks(); d.done(true, ""); });
                }
                public void err(String m) { d.done(false, m); }
            });
        } catch (Exception e) { d.done(false, e.getMessage()); }
    }

    /** Exchanges a one-time handoff code for the session; succeeds only if a user is signed in afterwards. */
    static void exchange(String code, Done d) {
        try {
            JSONObject body = new JSONObject().put("code", code);
            Api.send("POST", site("/api/auth/app/exchange"), body, new Api.Cb() {
                public void ok(JSONObject j, boolean c) {
                    // Success is whatever in() reports after refresh, so an accepted code that
                    // leaves /api/me with no user still reports false with an empty message.
                    refresh(() -> { syncBookmarks(); d.done(in(), ""); });
                }
                public void err(String m) { d.done(false, m); }
            });
        } catch (Exception e) { d.done(false, e.getMessage()); }
    }

    static void signup(String name, String email, String pw, boolean newsletter, Done d) {
        try {
            JSONObject body = new JSONObject().put("name", name).put("email", email)
                    .put("password", pw).put("newsletter", newsletter);
            Api.send("POST", site("/api/auth/signup"), body, new Api.Cb() {
                // Unlike login, a new account skips bookmark sync and only reloads the user.
                public void ok(JSONObject j, boolean c) { refresh(() -> d.done(true, "")); }
                public void err(String m) { d.done(false, m); }
            });
        } catch (Exception e) { d.done(false, e.getMessage()); }
    }

    static void forgot(String email, Done d) {
        try {
            JSONObject body = new JSONObject().put("email", email);
            Api.send("POST", site("/api/auth/forgot"), body, new Api.Cb() {
                public void ok(JSONObject j, boolean c) { d.done(true, ""); }
                public void err(String m) { d.done(false, m); }
            });
        } catch (Exception e) { d.done(false, e.getMessage()); }
    }

    static void logout(Done d) {
        Api.send("POST", site("/api/auth/logout"), new JSONObject(), new Api.Cb() {
            public void ok(JSONObject j, boolean c) { user = null; Api.clearCookies(); d.done(true, ""); }
            // A failed request still clears the local session and reports success, so the app
            // always ends up signed out.
            public void err(String m) { user = null; Api.clearCookies(); d.done(true, ""); }
        });
    }

    static void deleteAccount(String password, Done d) {
        try {
            JSONObject body = new JSONObject().put("password", password);
            Api.send("POST", site("/api/auth/delete"), body, new Api.Cb() {
                public void ok(JSONObject j, boolean c) { user = null; Api.clearCookies(); d.done(true, ""); }
                public void err(String m) { d.done(false, m); }
            });
        } catch (Exception e) { d.done(false, e.getMessage()); }
    }

    // ---- Cross-device sync (best-effort) ----

    /** Mirror a bookmark toggle to the server (only when signed in). */
    static void pushBookmark(Story s, boolean saved) {
        if (!in()) return;
        try {
            if (saved) {
                JSONObject b = new JSONObject()
                        .put("key", String.valueOf(s.id)).put("title", s.title)
                        .put("url", s.path.isEmpty() ? "/" : s.path);
                // The callback is null and any exception is swallowed, so a failed push leaves the
                // server and the device out of step without any notice.
                Api.send("POST", site("/api/user/bookmarks"), b, null);
            } else {
                // The key is the numeric story id, so it is sent without encoding; pushWatch below
                // encodes its free-text symbol.
                Api.send("DELETE", site("/api/user/bookmarks?key=" + s.id), null, null);
            }
        } catch (Exception ignored) {}
    }

    static void pushWatch(String sym, boolean add) {
        if (!in()) return;
        try {
            if (add) {
                JSONObject b = new JSONObject().put("key", sym);
                Api.send("POST", site("/api/user/watchlist"), b, null);
            } else {
                Api.send("DELETE", site("/api/user/watchlist?key=" + Api.enc(sym)), null, null);
            }
        } catch (Exception ignored) {}
    }

    /** Report reading progress to the account's history. */
    static void pushHistory(Story s, int percent) {
        if (!in() || s == null) return;
        try {
            JSONObject b = new JSONObject()
                    .put("key", String.valueOf(s.id)).put("title", s.title)
                    .put("url", s.path.isEmpty() ? "/" : s.path).put("progress", percent);
            Api.send("POST", site("/api/user/history"), b, null);
        } catch (Exception ignored) {}
    }

    /** Push local bookmarks to the server, then adopt any remote ones we don't have. */
    static void syncBookmarks() {
        // Every local bookmark is re-posted before the remote list is fetched, not just the ones
        // the server lacks.
        for (Story s : Prefs.saved()) pushBookmark(s, true);
        Api.get(site("/api/user/bookmarks"), false, new Api.Cb() {
            public void ok(JSONObject j, boolean c) {
                JSONArray items = j.optJSONArray("items");
                if (items == null) return;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    try {
                        // Remote keys that are not numbers throw here and are skipped through the
                        // catch below.
                        long id = Long.parseLong(it.optString("item_key"));
                        if (!Prefs.isSaved(id)) {
                            Story s = new Story();
                            s.id = id; s.title = it.optString("title");
                            // Adopted stories only have the fields the server returns; base is the
                            // current site and cat is left empty.
                            s.path = it.optString("url"); s.base = Api.base(); s.cat = "";
                            Prefs.addSaved(s);
                        }
                    } catch (Exception ignored) {}
                }
            }
            public void err(String m) {}
        });
    }
}
