/* Stand-in for the news site's language-model helpers (ArticleActivity's simplify, translate and ask). No model is
 * rebuilt: each answer is taken from the article's own text as Content serves it. */
package site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Article helpers answered from the article's text. */
final class Ai {
    private Ai() {}

    private static final Set<String> STOP = Set.of("the", "and", "for", "are", "was", "what", "who", "how", "why",
            "when", "where", "which", "does", "did", "this", "that", "with", "from", "about", "has", "have", "its");

    static void register() {
        // Simplify: the article's summary points (its first sentences when it has none).
        Accounts.on("POST", "/api/simplify", r -> {
            JSONObject b = r.body(), a = article(b.optLong("id"), b.optBoolean("hi", r.hindi));
            JSONArray s = a.optJSONArray("summary");
            List<String> out = new ArrayList<>();
            for (int i = 0; s != null && i < s.length(); i++) if (!s.optString(i).isEmpty()) out.add("• " + s.optString(i));
            List<String> first = sentences(a);
            if (out.isEmpty()) out = first.subList(0, Math.min(3, first.size()));
            return new JSONObject().put("title", a.optString("title")).put("text", String.join("\n", out));
        });
        // Translate: the other edition's text of the same article.
        Accounts.on("POST", "/api/translate", r -> {
            JSONObject o = Content.article(r.body().optLong("id"), !r.hindi);
            if (o == null) throw new Fail(404, "No translation of this article yet");
            return new JSONObject().put("title", o.optString("title")).put("text", String.join("\n\n", paragraphs(o)));
        });
        // Ask: the article's sentences sharing most of the question's words, in the article's order.
        Accounts.on("POST", "/api/ask", r -> {
            JSONObject b = r.body(), a = article(b.optLong("id"), r.hindi);
            Set<String> q = words(b.optString("q"));
            if (q.isEmpty()) throw new Fail(400, "Please ask a longer question");
            List<String> all = sentences(a);
            int[] score = new int[all.size()];
            for (int i = 0; i < all.size(); i++) for (String w : words(all.get(i))) if (q.contains(w)) score[i]++;
            List<Integer> top = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) if (score[i] > 0) top.add(i);
            top.sort((x, y) -> score[y] - score[x]);
            top = new ArrayList<>(top.subList(0, Math.min(3, top.size())));
            Collections.sort(top);
            List<String> out = new ArrayList<>();
            for (int i : top) out.add(all.get(i));
            String none = r.hindi ? "इस लेख में इसका उत्तर नहीं है।" : "The article does not say.";
            return new JSONObject().put("answer", out.isEmpty() ? none : String.join(" ", out));
        });
    }

    private static JSONObject article(long id, boolean hindi) {
        JSONObject a = Content.article(id, hindi);
        if (a == null) throw new Fail(404, "Article not found");
        return a;
    }

    /** The article's text blocks (headings, paragraphs, quotes, list items). */
    private static List<String> paragraphs(JSONObject a) {
        List<String> out = new ArrayList<>();
        JSONArray bl = a.optJSONArray("blocks");
        for (int i = 0; bl != null && i < bl.length(); i++) {
            JSONObject k = bl.optJSONObject(i);
            if (k == null) continue;
            if (!k.optString("x").isEmpty()) out.add(k.optString("x"));
            JSONArray it = k.optJSONArray("i");
            for (int j = 0; it != null && j < it.length(); j++) out.add(it.optString(j));
        }
        return out;
    }

    private static List<String> sentences(JSONObject a) {
        List<String> out = new ArrayList<>();
        for (String p : paragraphs(a)) for (String s : p.split("(?<=[.!?।])\\s+")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{M}\\p{N}]+"))
            if (w.length() >= 3 && !STOP.contains(w)) out.add(w);
        return out;
    }
}
