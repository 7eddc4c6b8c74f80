package site;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the news site's content API, written from the app's callers (Home, feeds, article, search, Live,
 * Events, Sections, Stories, briefing, quiz, leaderboard): every answer is computed from data/en.json and
 * data/hi.json, the request and Site.now(). A story's data: id, section s, tags g, author a, minutes ago m (or a
 * daily coverage window live [start minute, length] with its updates u), title t, excerpt x, body b (lines; "## "
 * heading, "> " quote, "- " and "1. " list items, "! " picture caption, "---" rule, else a paragraph), and
 * optional eli, takeaways tk, sources src, ni (no picture). The Hindi edition takes the structure of the English
 * story with the same id and its own text.
 */
final class Content {
    private static final String V1 = "/api/app/v1/";
    private static final long MIN = 60_000, DAY = 1440 * MIN;
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm").withZone(Site.ZONE);
    private static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();
    private static Ed en, hi;

    private Content() {}

    /** One edition: its site URL, names of sections, tags and authors, and its stories by id. */
    private static final class Ed {
        final String base;
        final boolean hindi;
        final Map<String, String> names = new HashMap<>();
        final JSONArray sections = new JSONArray(), teams, readers, quiz;
        final Map<Long, JSONObject> byId = new LinkedHashMap<>();

        Ed(boolean hindi, JSONObject own, JSONObject eng, Map<Long, JSONObject> engById) {
            this.hindi = hindi;
            base = hindi ? "https://hindi.news-site.example" : "https://www.news-site.example";
            for (JSONObject n : new JSONObject[]{eng, own})
                for (String k : n.getJSONObject("names").keySet()) names.put(k, n.getJSONObject("names").getString(k));
            for (Object s : eng.getJSONArray("sections")) sections.put(new JSONObject().put("slug", s).put("name", names.get(s)));
            teams = eng.getJSONArray("teams");
            readers = eng.getJSONArray("readers");
            quiz = own.getJSONArray("quiz");
            for (Object o : own.getJSONArray("stories")) {
                JSONObject d = (JSONObject) o, e = engById == null ? d : engById.get(d.getLong("id"));
                for (String k : new String[]{"s", "g", "a", "m", "live", "p", "ni", "src"}) if (e.has(k)) d.put(k, e.get(k));
                byId.put(d.getLong("id"), d);
            }
        }
    }

    private static Ed ed(boolean hindi) { return hindi ? hi : en; }

    private static JSONObject read(String f) throws IOException {
        return new JSONObject(Files.readString(Path.of(System.getProperty("site.data", "stubs/data"), f)));
    }

    static void register() throws IOException {
        JSONObject e = read("en.json");
        for (Object o : e.getJSONArray("stories")) {
            JSONObject d = (JSONObject) o;
            String slug = d.getString("t").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            slug = slug.substring(0, Math.min(60, slug.length())).replaceAll("^-|-$", "");
            d.put("p", "/" + d.getString("s") + "/" + slug + "-" + d.getLong("id"));
        }
        en = new Ed(false, e, e, null);
        hi = new Ed(true, read("hi.json"), e, en.byId);

        Site.route("GET", V1 + "config", r -> new JSONObject().put("sections", ed(r.hindi).sections));
        Site.route("GET", V1 + "topics", r -> new JSONObject().put("teams", ed(r.hindi).teams).put("trending", trending(r.hindi, 10)));
        Site.route("GET", V1 + "home", r -> new JSONObject().put("markets", Markets.summary())
                .putOpt("cricket", Cricket.featured()).put("weather", Weather.brief(28.6139, 77.2090, "New Delhi")));
        Site.route("GET", V1 + "feed", Content::feed);
        Site.route("GET", V1 + "foryou", r -> {
            List<String> f = Accounts.follows(r);
            if (f == null) throw new Fail(401, "Sign in to see stories from the topics you follow");
            List<JSONObject> l = list(r.hindi, d -> f.contains(d.getString("s")) || tags(d).stream().anyMatch(f::contains));
            return page(r, l);
        });
        Site.route("GET", V1 + "live", r -> new JSONObject().put("items", new JSONArray(live(r.hindi))));
        Site.route("GET", V1 + "article", r -> {
            String id = r.q("id");
            JSONObject a = id == null || !id.matches("\\d{1,18}") ? null : article(Long.parseLong(id), r.hindi);
            if (a == null) throw new Fail(404, "Story not found");
            return a;
        });
        Site.route("GET", V1 + "search", Content::search);
        Site.route("GET", V1 + "briefing", r -> {
            // The newest story of each section, newest first.
            Set<String> seen = new HashSet<>();
            JSONArray top = new JSONArray();
            for (JSONObject c : stories(r.hindi)) if (top.length() < 6 && seen.add(c.getString("cs"))) top.put(c);
            return new JSONObject().put("top", top).put("markets", Markets.summary()).put("topics", trending(r.hindi, 5));
        });
        Site.route("GET", "/api/quiz", Content::quiz);
        Site.route("GET", "/api/leaderboard", r -> {
            List<Object> rs = ed(r.hindi).readers.toList();
            rs.sort(Comparator.comparingInt(x -> -((Number) ((List<?>) x).get(1)).intValue()));
            JSONArray items = new JSONArray();
            for (int i = 0, rank = 0; i < rs.size(); i++) {
                List<?> x = (List<?>) rs.get(i);
                // Equal points share a rank.
                if (i == 0 || !x.get(1).equals(((List<?>) rs.get(i - 1)).get(1))) rank = i + 1;
                items.put(new JSONObject().put("rank", rank).put("name", x.get(0)).put("points", x.get(1)));
            }
            return new JSONObject().put("items", items);
        });
        // The web page of each story and its pictures.
        for (JSONObject d : en.byId.values()) {
            long id = d.getLong("id");
            Site.route("GET", d.getString("p"), r -> page(id, r.hindi));
            int n = 0;
            for (Ed x : new Ed[]{en, hi}) if (x.byId.containsKey(id)) n = Math.max(n, pictures(x.byId.get(id)));
            for (int k = 0; k <= n; k++) Site.route("GET", "/img/" + id + (k == 0 ? "" : "-" + k) + ".png", r -> png(r.path));
        }
    }

    /** The Story JSON, as Story.from reads it, or null. */
    static JSONObject story(long id, boolean hindi) {
        JSONObject d = ed(hindi).byId.get(id);
        return d == null ? null : card(ed(hindi), d, Site.now());
    }

    /** Every story of the edition, newest first. */
    static List<JSONObject> stories(boolean hindi) { return list(hindi, d -> true); }

    /** The full article as ArticleActivity reads it, or null. */
    static JSONObject article(long id, boolean hindi) {
        Ed e = ed(hindi);
        JSONObject d = e.byId.get(id);
        if (d == null) return null;
        long now = Site.now();
        long[] w = window(d, now);
        JSONArray blocks = blocks(e, d), summary = new JSONArray(), updates = new JSONArray(), related = new JSONArray();
        // The summary is the first sentence of each of the first three paragraphs.
        for (Object o : blocks) {
            JSONObject b = (JSONObject) o;
            if ("p".equals(b.getString("t")) && summary.length() < 3) summary.put(b.getString("x").split("(?<=[.!?।])\\s+")[0]);
        }
        if (w != null) {
            JSONArray u = d.getJSONArray("u");
            for (int i = (int) w[3] - 1; i >= 0; i--) {
                String[] x = u.getString(i).split("\\|");
                long t = w[0] + i * (w[1] - w[0]) / u.length();
                JSONArray bl = new JSONArray().put(new JSONObject().put("t", "p").put("x", x[0]));
                if (x.length > 1) bl.put(new JSONObject().put("t", "ul").put("i", new JSONArray(Arrays.asList(x).subList(1, x.length))));
                updates.put(new JSONObject().put("time", HM.format(Instant.ofEpochMilli(t))).put("ts", t).put("blocks", bl));
            }
        }
        for (JSONObject s : list(hindi, o -> o != d && (o.get("s").equals(d.get("s")) || tags(o).stream().anyMatch(tags(d)::contains))))
            if (related.length() < 4) related.put(s);
        return card(e, d, now).put("author", e.names.get(d.getString("a"))).put("authorSlug", d.getString("a"))
                .put("ended", w != null && now >= w[1]).put("url", e.base + d.getString("p"))
                .put("summary", summary).put("blocks", blocks).put("updates", updates).put("eli", d.optString("eli"))
                .put("takeaways", d.has("tk") ? d.get("tk") : new JSONArray())
                .put("sources", d.has("src") ? d.get("src") : new JSONArray()).put("related", related);
    }

    private static List<Object> tags(JSONObject d) { return d.getJSONArray("g").toList(); }

    /** A live story's coverage since its latest daily start: {start, end, time of the latest update, updates out}. */
    private static long[] window(JSONObject d, long now) {
        JSONArray l = d.optJSONArray("live");
        if (l == null) return null;
        long start = LocalDate.ofInstant(Instant.ofEpochMilli(now), Site.ZONE).atStartOfDay(Site.ZONE).toInstant().toEpochMilli()
                + l.getLong(0) * MIN, len = l.getLong(1) * MIN, n = d.getJSONArray("u").length();
        if (start > now) start -= DAY;
        long seen = Math.min(n, (now - start) * n / len + 1);
        return new long[]{start, start + len, start + (seen - 1) * len / n, seen};
    }

    private static JSONObject card(Ed e, JSONObject d, long now) {
        long[] w = window(d, now);
        long id = d.getLong("id"), ts = w == null ? now - d.getLong("m") * MIN : w[2], m = (now - ts) / MIN;
        String ago = m < 1 ? (e.hindi ? "अभी" : "just now") : m < 60 ? m + (e.hindi ? " मिनट पहले" : "m ago")
                : m < 1440 ? m / 60 + (e.hindi ? (m < 120 ? " घंटा पहले" : " घंटे पहले") : "h ago") : m / 1440 + (e.hindi ? " दिन पहले" : "d ago");
        return new JSONObject().put("id", id).put("title", d.getString("t")).put("ex", d.getString("x"))
                .put("cat", e.names.get(d.getString("s"))).put("cs", d.getString("s"))
                .put("img", d.has("ni") ? JSONObject.NULL : e.base + "/img/" + id + ".png").put("ago", ago)
                .put("p", d.getString("p")).put("ts", ts).put("live", w != null && now < w[1])
                .put("rm", Math.max(1, (d.getString("b").split("\\s+").length + 199) / 200)).put("base", e.base);
    }

    private static List<JSONObject> list(boolean hindi, Predicate<JSONObject> keep) {
        Ed e = ed(hindi);
        long now = Site.now();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : e.byId.values()) if (keep.test(d)) out.add(card(e, d, now));
        out.sort(Comparator.comparingLong((JSONObject c) -> c.getLong("ts")).reversed());
        return out;
    }

    private static List<JSONObject> live(boolean hindi) {
        List<JSONObject> l = list(hindi, d -> d.has("live"));
        l.removeIf(c -> !c.getBoolean("live"));
        return l;
    }

    /** Tags by the number of stories that carry them. */
    private static JSONArray trending(boolean hindi, int max) {
        Ed e = ed(hindi);
        Map<String, Integer> n = new HashMap<>();
        for (JSONObject d : e.byId.values()) for (Object t : tags(d)) n.merge((String) t, 1, Integer::sum);
        List<String> ts = new ArrayList<>(n.keySet());
        ts.sort(Comparator.comparingInt((String t) -> -n.get(t)).thenComparing(t -> t));
        JSONArray out = new JSONArray();
        for (String t : ts.subList(0, Math.min(max, ts.size()))) out.put(new JSONObject().put("slug", t).put("name", e.names.get(t)));
        return out;
    }

    /** By author, else tag, else section (cat "top": all, "live": live now), n at a time after the cursor. */
    private static JSONObject feed(Req r) {
        String author = r.q("author"), tag = r.q("tag"), cat = r.q("cat");
        List<JSONObject> l = author != null ? list(r.hindi, d -> author.equals(d.getString("a")))
                : tag != null ? list(r.hindi, d -> tags(d).contains(tag))
                : "live".equals(cat) ? live(r.hindi)
                : list(r.hindi, d -> cat == null || "top".equals(cat) || cat.equals(d.getString("s")));
        return page(r, l);
    }

    /** n stories of l at a time after the cursor. */
    private static JSONObject page(Req r, List<JSONObject> l) {
        int n = r.q("n") == null ? 14 : Math.max(1, Math.min(50, Integer.parseInt(r.q("n")))), from = 0;
        // The cursor is the id of the last story handed out.
        if (r.q("after") != null) {
            from = -1;
            for (int i = 0; i < l.size(); i++) if (String.valueOf(l.get(i).getLong("id")).equals(r.q("after"))) from = i + 1;
            if (from < 0) throw new Fail(400, "This page is no longer available");
        }
        List<JSONObject> items = l.subList(from, Math.min(from + n, l.size()));
        return new JSONObject().put("items", new JSONArray(items))
                .put("next", from + n < l.size() ? String.valueOf(items.get(items.size() - 1).getLong("id")) : JSONObject.NULL);
    }

    /** Stories holding every word of q in their text or names, title matches first. */
    private static JSONObject search(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
        if (q.length() < 2) throw new Fail(400, "Type at least 2 letters to search");
        String[] w = q.split("\\s+");
        Ed e = ed(r.hindi);
        List<JSONObject> l = list(r.hindi, d -> {
            String t = String.join(" ", d.getString("t"), d.getString("x"), d.getString("b"), e.names.get(d.getString("s")),
                    e.names.get(d.getString("a")), tags(d).stream().map(e.names::get).collect(Collectors.joining(" "))).toLowerCase(Locale.ROOT);
            return Arrays.stream(w).allMatch(t::contains);
        });
        l.sort(Comparator.comparing(c -> !Arrays.stream(w).allMatch(c.getString("title").toLowerCase(Locale.ROOT)::contains)));
        return new JSONObject().put("items", new JSONArray(l.subList(0, Math.min(30, l.size()))));
    }

    /** Today's five questions, in turn from the edition's pool. */
    private static JSONObject quiz(Req r) {
        JSONArray pool = ed(r.hindi).quiz, qs = new JSONArray();
        LocalDate day = LocalDate.ofInstant(Instant.ofEpochMilli(Site.now()), Site.ZONE);
        for (int i = 0; i < Math.min(5, pool.length()); i++) {
            JSONArray q = pool.getJSONArray((int) ((day.toEpochDay() * 5 + i) % pool.length()));
            qs.put(new JSONObject().put("q", q.get(0)).put("options", q.get(1)).put("answer", q.get(2)));
        }
        return new JSONObject().put("date", day.toString()).put("questions", qs);
    }

    private static JSONArray blocks(Ed e, JSONObject d) {
        JSONArray out = new JSONArray();
        int k = 0;
        for (String line : d.getString("b").split("\n")) {
            String t = line.startsWith("## ") ? "h" : line.startsWith("> ") ? "q" : line.startsWith("! ") ? "img"
                    : line.startsWith("- ") ? "ul" : line.matches("\\d+\\. .*") ? "ol" : line.equals("---") ? "hr" : "p";
            String x = "p".equals(t) ? line : line.substring(line.indexOf(' ') + 1);
            JSONObject last = out.isEmpty() ? null : out.getJSONObject(out.length() - 1);
            if ("ul".equals(t) || "ol".equals(t)) {
                // Items on consecutive lines make one list.
                if (last == null || !t.equals(last.getString("t"))) out.put(last = new JSONObject().put("t", t).put("i", new JSONArray()));
                last.getJSONArray("i").put(x);
            } else if ("img".equals(t)) out.put(new JSONObject().put("t", t).put("u", e.base + "/img/" + d.getLong("id") + "-" + ++k + ".png").put("c", x));
            else if ("hr".equals(t)) out.put(new JSONObject().put("t", t));
            else out.put(new JSONObject().put("t", t).put("x", x));
        }
        return out;
    }

    private static int pictures(JSONObject d) { return (int) Arrays.stream(d.getString("b").split("\n")).filter(l -> l.startsWith("! ")).count(); }

    /** The story's web page: its title and blocks as plain HTML. */
    private static Reply page(long id, boolean hindi) {
        JSONObject a = article(id, hindi);
        if (a == null) throw new Fail(404, "not found");
        StringBuilder h = new StringBuilder("<!doctype html><meta charset=utf-8><title>").append(esc(a.getString("title")))
                .append("</title><h1>").append(esc(a.getString("title"))).append("</h1><p>").append(esc(a.getString("author"))).append("</p>");
        for (Object o : a.getJSONArray("blocks")) {
            JSONObject b = (JSONObject) o;
            String t = b.getString("t");
            String tag = "h".equals(t) ? "h2" : "q".equals(t) ? "blockquote" : "img".equals(t) ? "figure" : t;
            h.append('<').append(tag).append('>');
            if (b.has("i")) for (Object i : b.getJSONArray("i")) h.append("<li>").append(esc((String) i)).append("</li>");
            else if (b.has("u")) h.append("<img src=\"").append(b.getString("u")).append("\"><figcaption>").append(esc(b.getString("c"))).append("</figcaption>");
            else if (b.has("x")) h.append(esc(b.getString("x")));
            if (!"hr".equals(tag)) h.append("</").append(tag).append('>');
        }
        return new Reply(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    /** A small placeholder picture whose colours come from its path. */
    private static Reply png(String path) {
        byte[] b = pngs.computeIfAbsent(path, p -> {
            BufferedImage im = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((p.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.8f);
            Graphics2D g = im.createGraphics();
            g.setPaint(new GradientPaint(0, 0, c, 160, 90, c.darker().darker()));
            g.fillRect(0, 0, 160, 90);
            g.dispose();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(im, "png", o); } catch (IOException ex) { throw new IllegalStateException(ex); }
            return o.toByteArray();
        });
        return new Reply(200, "image/png", b);
    }
}
