/* Stand-in for the news site's JSON API, written from the app's callers (Auth, AuthActivity, MainActivity,
 * ProfileActivity, MoreFragment, FeedbackActivity, FeedActivity, ArticleActivity): accounts and sessions, the
 * browser sign-in hand-off, the reader's synced data and stats, newsletter and feedback. State lives in memory. */
package site;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Accounts, sessions and each reader's synced data. */
final class Accounts {
    private Accounts() {}

    /** One reader's account and synced data. */
    static final class User {
        final long id; final String email, name; byte[] salt, hash;
        final Set<String> follows = new LinkedHashSet<>(), watch = new LinkedHashSet<>();
        final Map<String, JSONObject> bookmarks = new LinkedHashMap<>(), history = new LinkedHashMap<>();
        final Set<LocalDate> days = new TreeSet<>();
        User(String email, String name) { this.id = ++seq; this.email = email; this.name = name; }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RND = new SecureRandom();
    private static final String SID = "sid";
    private static long seq;
    private static final Map<String, User> users = new HashMap<>();         // by email
    private static final Map<String, User> sessions = new HashMap<>();      // by session token
    private static final Map<String, Object[]> codes = new HashMap<>();     // one-time code -> {user, expiry ms}
    private static final Map<String, String> newsletter = new HashMap<>();  // email -> pending / active
    private static final List<JSONObject> feedback = new ArrayList<>();

    /** Registers a route whose handler runs under the one state lock. */
    static void on(String method, String path, Site.Handler h) {
        Site.route(method, path, r -> { synchronized (LOCK) { return h.handle(r); } });
    }

    static void register() {
        on("POST", "/api/auth/signup", r -> {
            JSONObject b = r.body();
            String name = b.optString("name").trim(), email = mail(b), pw = b.optString("password");
            if (name.length() < 2) throw new Fail(400, "Please enter your name");
            if (!valid(email)) throw new Fail(400, "Please enter a valid email");
            // The app's own rule: 8+ characters mixing letters and digits, or 12+ characters.
            if (pw.length() < 8 || !(pw.length() >= 12 || pw.matches(".*[A-Za-z].*") && pw.matches(".*[0-9].*")))
                throw new Fail(400, "Use at least 8 characters with letters and numbers");
            if (users.containsKey(email)) throw new Fail(409, "An account with this email already exists");
            User u = new User(email, name);
            password(u, pw);
            users.put(email, u);
            if (b.optBoolean("newsletter")) newsletter.putIfAbsent(email, "pending");
            return signIn(r, u);
        });
        on("POST", "/api/auth/login", r -> {
            User u = users.get(mail(r.body()));
            if (u == null || !matches(u, r.body().optString("password"))) throw new Fail(401, "Wrong email or password");
            return signIn(r, u);
        });
        on("POST", "/api/auth/forgot", r -> {
            // The same answer whether or not an account exists, so the form tells nobody who has one.
            if (!valid(mail(r.body()))) throw new Fail(400, "Please enter a valid email");
            return ok();
        });
        on("POST", "/api/auth/logout", r -> {
            String t = r.cookie(SID);
            if (t != null) sessions.remove(t);
            r.header("Set-Cookie", cookie("", 0));
            return ok();
        });
        on("POST", "/api/auth/delete", r -> {
            User u = need(r);
            if (!matches(u, r.body().optString("password"))) throw new Fail(403, "Wrong password");
            users.remove(u.email);
            sessions.values().removeIf(x -> x == u);
            codes.values().removeIf(c -> c[0] == u);
            Engage.forget(u.id);
            r.header("Set-Cookie", cookie("", 0));
            return ok();
        });
        on("GET", "/api/me", r -> {
            User u = user(r);
            if (u == null) return new JSONObject().put("user", JSONObject.NULL);
            return new JSONObject().put("user", pub(u)).put("follows", new JSONArray(u.follows))
                    .put("watchlist", new JSONArray(u.watch));
        });

        // Sign-in services (Google, Facebook, passkey) stand in as one stand-in account each.
        for (String[] s : new String[][] {{"/api/auth/google", "google"}, {"/api/auth/facebook", "facebook"},
                {"/login", "passkey"}})
            on("GET", s[0], r -> handoff(r, s[1]));
        on("POST", "/api/auth/app/exchange", r -> {
            Object[] c = codes.remove(r.body().optString("code"));
            if (c == null || (long) c[1] < Site.now()) throw new Fail(400, "This sign-in link has expired");
            return signIn(r, (User) c[0]);
        });

        on("GET", "/api/user/bookmarks", r -> {
            List<JSONObject> l = new ArrayList<>(need(r).bookmarks.values());
            Collections.reverse(l); // newest first
            return new JSONObject().put("items", new JSONArray(l));
        });
        on("POST", "/api/user/bookmarks", r -> {
            User u = need(r);
            JSONObject b = r.body();
            String k = key(b.optString("key"));
            u.bookmarks.remove(k);
            u.bookmarks.put(k, new JSONObject().put("item_key", k).put("title", b.optString("title"))
                    .put("url", b.optString("url", "/")).put("at", Site.now()));
            return ok();
        });
        on("DELETE", "/api/user/bookmarks", r -> { need(r).bookmarks.remove(key(r.q("key"))); return ok(); });
        on("POST", "/api/user/watchlist", r -> { need(r).watch.add(key(r.body().optString("key"))); return ok(); });
        on("DELETE", "/api/user/watchlist", r -> { need(r).watch.remove(key(r.q("key"))); return ok(); });
        on("POST", "/api/user/follows", r -> { need(r).follows.add(key(r.body().optString("key"))); return ok(); });
        on("DELETE", "/api/user/follows", r -> { need(r).follows.remove(key(r.q("key"))); return ok(); });
        on("POST", "/api/user/history", r -> {
            User u = need(r);
            JSONObject b = r.body();
            String k = key(b.optString("key"));
            JSONObject old = u.history.remove(k);
            int p = Math.max(b.optInt("progress"), old == null ? 0 : old.optInt("progress"));
            u.history.put(k, new JSONObject().put("key", k).put("title", b.optString("title"))
                    .put("url", b.optString("url", "/")).put("progress", p).put("at", Site.now()));
            u.days.add(today());
            return ok();
        });
        on("GET", "/api/user/stats", r -> {
            User u = need(r);
            // The streak counts back from today, or from yesterday while today has no reading yet.
            LocalDate d = today();
            if (!u.days.contains(d)) d = d.minusDays(1);
            int streak = 0;
            for (; u.days.contains(d); d = d.minusDays(1)) streak++;
            // 10 points per article read, plus what Engage gives for reactions, stances and comments.
            return new JSONObject().put("points", 10 * u.history.size() + Engage.points(u.id))
                    .put("streak", streak).put("days", u.days.size());
        });

        on("POST", "/api/newsletter/subscribe", r -> {
            String email = mail(r.body());
            if (!valid(email)) throw new Fail(400, "Please enter a valid email");
            // A signed-in reader's own (known) address is active at once; any other waits for its confirmation mail.
            User u = user(r);
            String state = "active".equals(newsletter.get(email)) ? "already"
                    : u != null && u.email.equals(email) ? "active" : "pending";
            if (!state.equals("already")) newsletter.put(email, state);
            return new JSONObject().put("state", state);
        });
        on("POST", "/api/feedback", r -> {
            JSONObject b = r.body();
            String m = b.optString("message").trim();
            if (m.length() < 10) throw new Fail(400, "Please write a little more");
            User u = user(r);
            feedback.add(new JSONObject().put("message", m).put("kind", b.optString("kind", "other"))
                    .put("url", b.optString("url")).put("user", u == null ? JSONObject.NULL : u.id).put("at", Site.now()));
            return ok().put("id", feedback.size());
        });
        Engage.register();
        Ai.register();
    }

    /** The signed-in user (id, name, email) or null for a guest. */
    static JSONObject current(Req r) { synchronized (LOCK) { User u = user(r); return u == null ? null : pub(u); } }

    /** The signed-in reader's followed topic/section slugs, or null for a guest. */
    static List<String> follows(Req r) {
        synchronized (LOCK) {
            User u = user(r);
            if (u == null) return null;
            List<String> l = new ArrayList<>();
            for (String k : u.follows) l.add(k.startsWith("topic:") ? k.substring(6) : k);
            return l;
        }
    }

    static User user(Req r) { String t = r.cookie(SID); return t == null ? null : sessions.get(t); }

    static User need(Req r) {
        User u = user(r);
        if (u == null) throw new Fail(401, "Please sign in first");
        return u;
    }

    /** Signs in the service's stand-in account and hands it to the app (next=/app-handoff) with a one-time code. */
    private static Reply handoff(Req r, String service) throws Exception {
        String email = service + ".reader@news-site.example";
        User u = users.get(email);
        if (u == null) {
            u = new User(email, Character.toUpperCase(service.charAt(0)) + service.substring(1) + " reader");
            password(u, token());
            users.put(email, u);
        }
        String code = token();
        codes.put(code, new Object[] {u, Site.now() + 5 * 60_000L});
        r.header("Location", "briviro://login?code=" + code);
        return new Reply(302, "text/plain; charset=utf-8", new byte[0]);
    }

    private static JSONObject signIn(Req r, User u) {
        String t = token();
        sessions.put(t, u);
        r.header("Set-Cookie", cookie(t, 30 * 24 * 3600));
        return ok().put("user", pub(u));
    }

    /** The session cookie: persistent and shared by both editions' hosts. */
    private static String cookie(String value, int maxAge) {
        return SID + "=" + value + "; Max-Age=" + maxAge + "; Path=/; Domain=news-site.example; Secure; HttpOnly; SameSite=Lax";
    }

    private static void password(User u, String pw) throws Exception {
        u.salt = new byte[16];
        RND.nextBytes(u.salt);
        u.hash = pbkdf2(pw, u.salt);
    }

    private static boolean matches(User u, String pw) throws Exception {
        return MessageDigest.isEqual(u.hash, pbkdf2(pw, u.salt));
    }

    private static byte[] pbkdf2(String pw, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 20000, 256)).getEncoded();
    }

    private static String token() {
        byte[] b = new byte[18];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static JSONObject pub(User u) { return new JSONObject().put("id", u.id).put("name", u.name).put("email", u.email); }
    private static JSONObject ok() { return new JSONObject().put("ok", true); }
    private static String mail(JSONObject b) { return b.optString("email").trim().toLowerCase(); }
    private static boolean valid(String email) { return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }
    private static LocalDate today() { return Instant.ofEpochMilli(Site.now()).atZone(Site.ZONE).toLocalDate(); }

    private static String key(String k) {
        if (k == null || k.isEmpty()) throw new Fail(400, "key missing");
        return k;
    }
}
