/* Stand-in for the news site's JSON API, written from the app's callers (EngageView, CommentsActivity):
 * reactions, stance votes and comments per post, one choice per reader. State lives in memory. */
package site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reader engagement with a post. */
final class Engage {
    private Engage() {}

    private static final List<String> REACTIONS = List.of("informed", "surprised", "worried", "hopeful", "angry");
    private static final List<String> STANCES = List.of("agree", "unsure", "disagree");
    /** Post id -> reader id -> the reader's choice. */
    private static final Map<String, Map<Long, String>> reactions = new HashMap<>(), stances = new HashMap<>();
    /** Every comment, oldest first: {post, user, name, text, ts, pending}. */
    private static final List<JSONObject> comments = new ArrayList<>();

    static void register() {
        Accounts.on("GET", "/api/reactions", r -> tally(r, reactions, REACTIONS, post(r.q("post"))));
        Accounts.on("POST", "/api/reactions", r -> {
            Accounts.User u = Accounts.need(r);
            JSONObject b = r.body();
            String p = post(b.optString("post"));
            // A null reaction takes the reader's one back.
            Map<Long, String> m = reactions.computeIfAbsent(p, k -> new HashMap<>());
            if (b.isNull("reaction")) m.remove(u.id);
            else m.put(u.id, pick(b.optString("reaction"), REACTIONS));
            return tally(r, reactions, REACTIONS, p);
        });
        Accounts.on("GET", "/api/stance", r -> tally(r, stances, STANCES, post(r.q("post"))));
        Accounts.on("POST", "/api/stance", r -> {
            Accounts.User u = Accounts.need(r);
            JSONObject b = r.body();
            String p = post(b.optString("post"));
            stances.computeIfAbsent(p, k -> new HashMap<>()).put(u.id, pick(b.optString("stance"), STANCES));
            return tally(r, stances, STANCES, p);
        });
        // Comments: a new one waits for moderation; until then only its writer sees it, marked pending.
        Accounts.on("GET", "/api/comments", r -> {
            String p = post(r.q("post"));
            Accounts.User u = Accounts.user(r);
            JSONArray items = new JSONArray();
            for (int i = comments.size() - 1; i >= 0; i--) {
                JSONObject c = comments.get(i);
                if (c.getString("post").equals(p) && (!c.getBoolean("pending") || u != null && c.getLong("user") == u.id))
                    items.put(new JSONObject().put("name", c.get("name")).put("text", c.get("text"))
                            .put("ts", c.get("ts")).put("pending", c.get("pending")));
            }
            return new JSONObject().put("items", items);
        });
        Accounts.on("POST", "/api/comments", r -> {
            Accounts.User u = Accounts.need(r);
            JSONObject b = r.body();
            String p = post(b.optString("post")), t = b.optString("text").trim();
            if (t.isEmpty()) throw new Fail(400, "Write a comment first");
            comments.add(new JSONObject().put("post", p).put("user", u.id).put("name", u.name).put("text", t)
                    .put("ts", Site.now()).put("pending", true));
            return new JSONObject().put("ok", true).put("pending", true);
        });
    }

    /** {"counts": {choice: n}, "total": n, "mine": the reader's choice or null}. */
    private static JSONObject tally(Req r, Map<String, Map<Long, String>> all, List<String> keys, String post) {
        Map<Long, String> m = all.getOrDefault(post, Map.of());
        JSONObject counts = new JSONObject();
        for (String k : keys) counts.put(k, 0);
        for (String v : m.values()) counts.increment(v);
        Accounts.User u = Accounts.user(r);
        String mine = u == null ? null : m.get(u.id);
        return new JSONObject().put("post", post).put("counts", counts).put("total", m.size())
                .put("mine", mine == null ? JSONObject.NULL : mine);
    }

    private static String post(String p) {
        if (p == null || !p.matches("\\d+")) throw new Fail(400, "Unknown post");
        return p;
    }

    private static String pick(String v, List<String> keys) {
        if (!keys.contains(v)) throw new Fail(400, "Unknown choice: " + v);
        return v;
    }

    /** Points for what a reader did here: 2 per reaction or stance, 5 per comment. */
    static int points(long user) {
        int n = 0;
        for (JSONObject c : comments) if (c.getLong("user") == user) n += 5;
        for (Map<Long, String> m : reactions.values()) if (m.containsKey(user)) n += 2;
        for (Map<Long, String> m : stances.values()) if (m.containsKey(user)) n += 2;
        return n;
    }

    /** Drops a deleted reader's choices and comments. */
    static void forget(long user) {
        comments.removeIf(c -> c.getLong("user") == user);
        for (Map<Long, String> m : reactions.values()) m.remove(user);
        for (Map<Long, String> m : stances.values()) m.remove(user);
    }
}
