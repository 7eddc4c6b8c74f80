/* Stand-in for the news site's JSON API, written from the app's callers: markets, quotes, stock search and
 * charts (MarketsFragment, StockActivity, PortfolioActivity, PriceWorker, the widget's briefing). Each price is a
 * seeded walk per symbol over NSE trading minutes on the stand-in's clock, frozen outside Mon–Fri 09:15–15:30 IST,
 * so every route agrees on the same symbol at the same moment. Instruments come from data/stocks.json. */
package site;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/** Markets routes and the home page's market summary. */
final class Markets {
    private static final JSONObject D = load("stocks.json");
    /** Minutes in a session, 09:15 to 15:30. */
    private static final int S = 375;
    private static final Map<String, JSONObject> BY = new HashMap<>();

    static {
        for (String k : new String[]{"indices", "stocks"}) for (Object o : D.getJSONArray(k)) {
            JSONObject j = (JSONObject) o;
            String key = j.has("s") ? j.getString("s") : j.getString("slug");
            j.put("key", key);
            BY.put(key.toUpperCase(), j);
            BY.put(j.has("s") ? key + ".NS" : j.getString("y").toUpperCase(), j);
        }
    }

    static void register() {
        Site.route("GET", "/api/app/v1/markets", r -> markets());
        Site.route("GET", "/api/app/v1/quote", r -> quote(find(r.q("symbol") != null ? r.q("symbol") : r.q("slug"))));
        Site.route("GET", "/api/app/v1/stocks", Markets::stocks);
        Site.route("GET", "/api/markets/chart", Markets::chart);
    }

    /** A data file of stubs/data (or the folder named by -Dsite.data). */
    static JSONObject load(String file) {
        try { return new JSONObject(Files.readString(Path.of(System.getProperty("site.data", "stubs/data"), file))); }
        catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** A number in [0,1) fixed by its keys. */
    static double h(Object... k) {
        long x = 0xcbf29ce484222325L;
        for (char c : String.join("|", Arrays.stream(k).map(String::valueOf).toArray(String[]::new)).toCharArray())
            x = (x ^ c) * 0x100000001b3L;
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return ((x ^ (x >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /** Smooth noise in [-1,1] along x, new values at each whole x. */
    static double vn(String k, double x) {
        double f = Math.floor(x), t = x - f, a = h(k, (long) f), b = h(k, (long) f + 1);
        return 2 * (a + (b - a) * t * t * (3 - 2 * t)) - 1;
    }

    private static boolean isOpenAt(long ms) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(Site.ZONE);
        int m = z.getHour() * 60 + z.getMinute() - 555;
        return z.getDayOfWeek().getValue() <= 5 && m >= 0 && m < S;
    }

    /** The session point {trading day, minute 0..375} whose price stands at ms. */
    static long[] at(long ms) {
        ZonedDateTime z = Instant.ofEpochMilli(ms).atZone(Site.ZONE);
        long e = z.toLocalDate().toEpochDay() + 3, wk = Math.floorDiv(e, 7), dow = Math.floorMod(e, 7);
        if (dow >= 5) return new long[]{wk * 5 + 4, S};
        double m = (z.getHour() * 60 + z.getMinute() - 555) + z.getSecond() / 60.0;
        if (m < 0) return new long[]{wk * 5 + dow - 1, S};
        return new long[]{wk * 5 + dow, (long) Math.min(S, m)};
    }

    /** Epoch ms of minute m of trading day d. */
    static long ms(long d, double m) {
        LocalDate day = LocalDate.ofEpochDay(Math.floorDiv(d, 5) * 7 + Math.floorMod(d, 5) - 3);
        return day.atTime(9, 15).atZone(Site.ZONE).toInstant().toEpochMilli() + (long) (m * 60000);
    }

    /** Log-price walk in units of the daily volatility, over trading minutes x. */
    private static double wave(String k, double x) {
        double[] per = {S * 310.0, S * 97.0, S * 29.0, S * 7.3, S * 2.1, 140, 37}, amp = {6, 3, 1.3, .6, .3, .18, .1};
        double v = 0;
        for (int i = 0; i < per.length; i++) v += amp[i] * Math.sin(2 * Math.PI * (x / per[i] + h(k, "ph", i)));
        return v + .08 * vn(k + "m", x / 5);
    }

    /** Price of an instrument at minute m of trading day d (an overnight gap between days). */
    static double px(JSONObject in, long d, double m) {
        String k = in.getString("key");
        return in.getDouble("base") * Math.exp(in.getDouble("vol") / 100 * (wave(k, d * S + m) + .5 * (2 * h(k, "gap", d) - 1)));
    }

    private static double r2(double v) { return Math.round(v * 100) / 100.0; }

    private static JSONObject find(String sym) {
        JSONObject in = sym == null ? null : BY.get(sym.trim().toUpperCase());
        if (in == null) throw new Fail(404, "unknown symbol");
        return in;
    }

    static JSONObject quote(JSONObject in) {
        long[] p = at(Site.now());
        long d = p[0];
        double price = px(in, d, p[1]), prev = px(in, d - 1, S), hi = price, lo = price;
        for (int m = 0; m < p[1]; m++) { double v = px(in, d, m); hi = Math.max(hi, v); lo = Math.min(lo, v); }
        double yh = hi, yl = lo;
        for (long i = d - 249; i < d; i++) { double v = px(in, i, S); yh = Math.max(yh, v); yl = Math.min(yl, v); }
        String k = in.getString("key");
        JSONObject q = new JSONObject().put("name", in.getString(in.has("s") ? "n" : "name"))
                .put("price", r2(price)).put("change", r2(price - prev)).put("pct", r2((price / prev - 1) * 100))
                .put("y", in.has("s") ? k + ".NS" : in.getString("y"))
                .put("open", r2(px(in, d, 0))).put("high", r2(hi)).put("low", r2(lo)).put("prev", r2(prev))
                .put("w52h", r2(yh)).put("w52l", r2(yl))
                .put("iv", Math.round(in.getDouble("vol") * Math.sqrt(252) * (.85 + .3 * h(k, "iv", d)) * 10) / 10.0);
        if (in.has("s")) q.put("symbol", k).put("sector", in.getString("sec"))
                .put("vol", Math.round(2e7 / Math.sqrt(in.getDouble("base")) * (.5 + h(k, "vol", d)) * p[1] / S) * 10);
        else q.put("slug", k);
        return q;
    }

    static JSONObject markets() {
        long now = Site.now(), p[] = at(now), d = p[0];
        JSONObject o = new JSONObject().put("open", isOpenAt(now));
        JSONArray idx = new JSONArray();
        for (Object x : D.getJSONArray("indices")) {
            JSONObject in = (JSONObject) x, q = quote(in);
            JSONArray sp = new JSONArray();
            for (int m = 0; m < p[1]; m += 15) sp.put(r2(px(in, d, m)));
            sp.put(q.get("price"));
            idx.put(new JSONObject().put("name", q.get("name")).put("price", q.get("price")).put("pct", q.get("pct"))
                    .put("change", q.get("change")).put("slug", q.get("slug")).put("y", q.get("y")).put("spark", sp));
        }
        o.put("idx", idx);
        JSONObject g = D.getJSONObject("gift"), of = find(g.getString("of"));
        double base = px(of, d, p[1]) * Math.exp(g.getDouble("vol") / 100 * vn("gift", now / 3.6e6) + .001);
        o.put("gift", new JSONObject().put("price", r2(base)).put("pct", r2((base / px(of, d - 1, S) - 1) * 100)));

        JSONArray st = new JSONArray();
        Map<String, double[]> sec = new LinkedHashMap<>();
        for (Object x : D.getJSONArray("stocks")) {
            JSONObject in = (JSONObject) x;
            double pr = px(in, d, p[1]), c = (pr / px(in, d - 1, S) - 1) * 100, w = in.getDouble("w");
            st.put(new JSONObject().put("s", in.get("s")).put("n", in.get("n")).put("p", r2(pr)).put("c", r2(c))
                    .put("w", w).put("sec", in.get("sec")));
            double[] a = sec.computeIfAbsent(in.getString("sec"), z -> new double[2]);
            a[0] += c * w; a[1] += w;
        }
        o.put("stocks", st);
        JSONArray sa = new JSONArray();
        sec.forEach((n, a) -> sa.put(new JSONObject().put("name", n).put("pct", r2(a[0] / a[1]))));
        o.put("sectors", sa);

        long fd = p[1] == S ? d : d - 1;   // flows are published after a session closes
        double fii = Math.round((2 * h("fii", fd) - 1) * 6e5) / 100.0;
        o.put("fii", new JSONObject().put("fii", fii).put("dii", Math.round(-fii * 60 + (2 * h("dii", fd) - 1) * 2e5) / 100.0)
                .put("asOf", Instant.ofEpochMilli(ms(fd, 0)).atZone(Site.ZONE).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))));
        for (String k : new String[]{"global", "assets"}) {
            JSONArray a = new JSONArray();
            for (Object x : D.getJSONArray(k)) {
                JSONObject in = (JSONObject) x;
                double v = round24(in, now), was = round24(in, now - 86_400_000L);
                JSONObject e = new JSONObject().put("name", in.get("name")).put("unit", in.get("unit"))
                        .put("price", v < 10 ? Math.round(v * 1e4) / 1e4 : r2(v)).put("pct", r2((v / was - 1) * 100));
                if (in.optBoolean("noPct")) e.put("noPct", true);
                a.put(e);
            }
            o.put(k, a);
        }
        return o;
    }

    /** Markets that trade round the clock (global indices, assets): the walk over real minutes. */
    private static double round24(JSONObject in, long ms) {
        return in.getDouble("base") * Math.exp(in.getDouble("vol") / 100 * wave(in.getString("name"), ms / 60000.0 * S / 1440));
    }

    private static JSONObject stocks(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase();
        List<JSONObject> first = new ArrayList<>(), more = new ArrayList<>();
        for (Object x : D.getJSONArray("stocks")) {
            JSONObject in = (JSONObject) x;
            String s = in.getString("s").toLowerCase(), n = in.getString("n").toLowerCase();
            if (s.startsWith(q) || n.startsWith(q)) first.add(in); else if (s.contains(q) || n.contains(q)) more.add(in);
        }
        first.addAll(more);
        JSONArray items = new JSONArray();
        for (JSONObject in : first.subList(0, Math.min(20, first.size())))
            items.put(new JSONObject().put("s", in.get("s")).put("n", in.get("n")));
        return new JSONObject().put("items", items);
    }

    private static JSONObject chart(Req r) {
        JSONObject in = find(r.q("symbol"));
        String range = r.q("range") == null ? "1d" : r.q("range");
        long[] p = at(Site.now());
        long d = p[0];
        JSONArray t = new JSONArray(), c = new JSONArray();
        JSONObject o = new JSONObject().put("t", t).put("c", c);
        if (range.equals("1d") || range.equals("5d")) {
            int step = range.equals("1d") ? 5 : 15;
            for (long i = range.equals("1d") ? d : d - 4; i <= d; i++)
                for (int m = 0; m < (i == d ? p[1] : S + 1); m += step) { t.put(ms(i, m)); c.put(r2(px(in, i, m))); }
            if (range.equals("1d")) o.put("prev", r2(px(in, d - 1, S)));
        } else {
            int n = switch (range) { case "1mo" -> 22; case "6mo" -> 126; case "1y" -> 250; case "5y" -> 1250; default -> throw new Fail(400, "bad range"); };
            int step = range.equals("5y") ? 5 : 1;
            for (long i = d - n + step; i < d; i += step) { t.put(ms(i, S)); c.put(r2(px(in, i, S))); }
        }
        t.put(ms(d, p[1]));
        c.put(r2(px(in, d, p[1])));
        return o;
    }

    /** The home page's and briefing's market line: open or closed and the first indices. */
    static JSONObject summary() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < 3; i++) {
            JSONObject q = quote(D.getJSONArray("indices").getJSONObject(i));
            items.put(new JSONObject().put("name", q.get("name")).put("price", q.get("price")).put("pct", q.get("pct")));
        }
        return new JSONObject().put("open", isOpenAt(Site.now())).put("items", items);
    }
}
