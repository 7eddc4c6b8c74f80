/* Stand-in for the news site's JSON API, written from the app's callers: the cricket list and match centre
 * (CricketFragment, HomeFragment's score strip, CricketMatchActivity, CricketWorker). Fixtures repeat weekly from
 * data/matches.json; each one is played ball by ball from a seed and its start time, up to the stand-in's clock, so
 * a match is upcoming, live or ended by that clock and its scores, scorecard and commentary agree. */
package site;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cricket routes and the home page's featured match. */
final class Cricket {
    private static final JSONObject D = Markets.load("matches.json");
    private static final long DAY = 86_400_000L, WEEK = 7 * DAY, BALL = 45_000L;
    /** Monday 5 January 1970, 00:00 IST: week 0 of the fixture cycle. */
    private static final long ZERO = LocalDate.of(1970, 1, 5).atStartOfDay(Site.ZONE).toInstant().toEpochMilli();

    static void register() {
        Site.route("GET", "/api/app/v1/cricket", r -> {
            JSONArray a = new JSONArray();
            for (Sim s : window()) a.put(s.card());
            return new JSONObject().put("matches", a);
        });
        Site.route("GET", "/api/app/v1/cricket-match", r -> match(r.q("id")));
    }

    /** Every fixture once, in the week around now, by start time. */
    private static List<Sim> window() {
        long now = Site.now(), w = Math.floorDiv(now - ZERO, WEEK);
        List<Sim> l = new ArrayList<>();
        for (long c = w - 1; c <= w + 1; c++)
            for (int k = 0; k < D.getJSONArray("fixtures").length(); k++) {
                Sim s = new Sim(c, k, now);
                if (Math.abs(s.start - now) <= WEEK / 2) l.add(s);
            }
        l.sort(Comparator.comparingLong(s -> s.start));
        return l;
    }

    private static JSONObject match(String id) {
        long n;
        try { n = Long.parseLong(id.replace("cb", "")); } catch (RuntimeException e) { throw new Fail(404, "no such match"); }
        if (n % 100 < 1 || n % 100 > D.getJSONArray("fixtures").length()) throw new Fail(404, "no such match");
        return new Sim(n / 100, (int) (n % 100) - 1, Site.now()).page();
    }

    /** A live match, else the next one to start; null when neither. */
    static JSONObject featured() {
        Sim f = null;
        List<Sim> w = window();
        for (Sim s : w) if (s.live()) { f = s; break; }
        if (f == null) for (Sim s : w) if (s.cur < 0) { f = s; break; }
        return f == null ? null : new JSONObject().put("id", f.id).put("name", f.name()).put("status", f.status()).put("live", f.live());
    }

    /** One innings: the batting side's card, the bowlers' figures and the ball-by-ball log. */
    private static final class Inn {
        final String team, sh;
        final String[] bat, fld;
        int runs, wk, legal, st = 0, ns = 1, next = 2, bowler = -1, prev = -1, overRuns, pr, pb;
        final int[] r = new int[11], b = new int[11], f4 = new int[11], s6 = new int[11];
        final int[] bb = new int[11], brn = new int[11], bw = new int[11], bm = new int[11];
        final String[] how = new String[11];
        String lastW = "";
        boolean done;
        final LinkedList<JSONObject> log = new LinkedList<>();

        Inn(String team, String other) {
            this.team = team;
            sh = D.getJSONObject("teams").getJSONObject(team).getString("short");
            bat = D.getJSONObject("teams").getJSONObject(team).getString("players").split(", ");
            fld = D.getJSONObject("teams").getJSONObject(other).getString("players").split(", ");
        }

        String overs() { return legal / 6 + "." + legal % 6; }

        JSONObject bowling(int i) {
            return new JSONObject().put("name", fld[i]).put("overs", bb[i] / 6 + (bb[i] % 6 > 0 ? "." + bb[i] % 6 : ""))
                    .put("maidens", bm[i]).put("runs", brn[i]).put("wickets", bw[i])
                    .put("eco", String.format(Locale.US, "%.2f", bb[i] == 0 ? 0 : brn[i] * 6.0 / bb[i]));
        }
    }

    /** A fixture's occurrence in week c, played up to now. */
    private static final class Sim {
        final JSONObject f;
        final String id, t1, t2, bat1;
        final long start;
        final int overs;
        final Inn[] inn = new Inn[2];
        int cur = -1;
        boolean ended;

        Sim(long c, int k, long now) {
            f = D.getJSONArray("fixtures").getJSONObject(k);
            id = "cb" + (c * 100 + k + 1);
            t1 = f.getString("t1"); t2 = f.getString("t2");
            String[] hm = f.getString("time").split(":");
            start = ZERO + c * WEEK + f.getInt("day") * DAY + (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1])) * 60_000L;
            overs = f.getString("format").equals("T20") ? 20 : 50;
            bat1 = (h("toss") < .5) == (h("bat") < .5) ? t1 : t2;
            long t = now - start;
            for (int i = 0; i < 2 && t >= 0; i++) {
                cur = i;
                inn[i] = new Inn(i == 0 ? bat1 : other(bat1), i == 0 ? other(bat1) : bat1);
                long n = 0;
                while (!inn[i].done && (n + 1) * BALL <= t) ball(inn[i], i, n++);
                t -= n * BALL + (overs == 20 ? 15 : 40) * 60_000L;
                if (!inn[i].done) break;
            }
            ended = inn[1] != null && inn[1].done;
        }

        double h(Object... k) { return Markets.h(id, Arrays.toString(k)); }
        String other(String t) { return t.equals(t1) ? t2 : t1; }
        boolean live() { return cur >= 0 && !ended; }
        String name() { return t1 + " vs " + t2 + ", " + f.getString("desc"); }

        /** Bowls delivery n of innings i. */
        void ball(Inn in, int i, long n) {
            double u = h(i, n);
            double[] cut = overs == 20 ? new double[]{.03, .085, .40, .73, .81, .82, .93} : new double[]{.02, .055, .50, .83, .90, .91, .975};
            int o = 0;
            while (o < cut.length && u >= cut[o]) o++;      // 0 wide, 1 wicket, then 0, 1, 2, 3, 4, 6 runs
            int bw = 6 + in.legal / 6 % 5, runs = o < 2 ? (o == 0 ? 1 : 0) : new int[]{0, 1, 2, 3, 4, 6}[o - 2];
            if (in.legal % 6 == 0 && in.bowler != bw) { in.prev = in.bowler; in.bowler = bw; in.overRuns = 0; }
            String bowler = in.fld[bw], batter = in.bat[in.st], over = in.legal / 6 + "." + (in.legal % 6 + 1), text, ev = "";
            in.runs += runs; in.brn[bw] += runs; in.overRuns += runs; in.pr += runs;
            String[] say;
            if (o == 0) say = new String[]{"wide, drifting down the leg side", "wide, well outside off"};
            else {
                in.legal++; in.b[in.st]++; in.bb[bw]++; in.pb++;
                in.r[in.st] += runs;
                if (runs == 4) { in.f4[in.st]++; ev = "FOUR"; }
                if (runs == 6) { in.s6[in.st]++; ev = "SIX"; }
                say = switch (runs) {
                    case 0 -> new String[]{"no run, defended back to the bowler", "no run, beaten outside off"};
                    case 1 -> new String[]{"1 run, pushed to long-on", "1 run, tucked off the pads to square leg"};
                    case 2 -> new String[]{"2 runs, worked into the gap at midwicket", "2 runs, driven wide of mid-off"};
                    case 3 -> new String[]{"3 runs, chased down just inside the rope"};
                    case 4 -> new String[]{"FOUR, driven through the covers", "FOUR, pulled hard past square leg"};
                    default -> new String[]{"SIX, launched over long-on", "SIX, swept high over deep midwicket"};
                };
            }
            if (o == 1) {
                ev = "WICKET";
                double v = h(i, n, "how");
                String fielder = in.fld[(int) (h(i, n, "f") * 11)];
                in.how[in.st] = v < .45 ? (fielder.equals(bowler) ? "c & b " : "c " + fielder + " b ") + bowler : v < .7 ? "b " + bowler : v < .85 ? "lbw b " + bowler : "run out (" + fielder + ")";
                if (v < .85) in.bw[bw]++;
                in.wk++;
                in.lastW = batter + " " + in.r[in.st] + " (" + in.b[in.st] + ") " + in.how[in.st] + " · " + in.runs + "/" + in.wk + " (" + in.overs() + " ov)";
                say = new String[]{"OUT! " + in.how[in.st]};
                in.pr = 0; in.pb = 0;
                if (in.wk == 10) in.done = true; else in.st = in.next++;
            } else if (runs % 2 == 1 && o > 1) { int x = in.st; in.st = in.ns; in.ns = x; }
            text = bowler + " to " + batter + ", " + say[(int) (h(i, n, "say") * say.length)];
            in.log.addFirst(new JSONObject().put("event", ev).put("over", over).put("text", text));
            if (in.log.size() > 30) in.log.removeLast();
            if (o != 0 && in.legal % 6 == 0) {
                if (in.overRuns == 0) in.bm[bw]++;
                int x = in.st; in.st = in.ns; in.ns = x;
            }
            if (in.legal == overs * 6 || i == 1 && in.runs > inn[0].runs) in.done = true;
        }

        String status() {
            if (cur < 0) return "Starts " + Instant.ofEpochMilli(start).atZone(Site.ZONE)
                    .format(DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH)) + " IST";
            if (ended) {
                Inn a = inn[0], b = inn[1];
                return b.runs > a.runs ? b.team + " won by " + (10 - b.wk) + " wickets"
                        : b.runs == a.runs ? "Match tied" : a.team + " won by " + (a.runs - b.runs) + " runs";
            }
            String toss = (h("toss") < .5 ? t1 : t2) + " won the toss and chose to " + ((h("toss") < .5 ? t1 : t2).equals(bat1) ? "bat" : "bowl");
            if (cur == 0 && !inn[0].done) return toss;
            int need = inn[0].runs + 1 - (cur == 1 ? inn[1].runs : 0), left = overs * 6 - (cur == 1 ? inn[1].legal : 0);
            return (cur == 0 ? "Innings break · " : "") + other(bat1) + " need " + need + " runs in " + left + " balls";
        }

        /** The list's entry for this match. */
        JSONObject card() {
            JSONArray sc = new JSONArray();
            for (Inn in : inn) if (in != null)
                sc.put(new JSONObject().put("inning", in.team + " Inning").put("r", in.runs).put("w", in.wk).put("o", in.legal / 6 + in.legal % 6 / 10.0));
            return new JSONObject().put("id", id).put("name", name()).put("type", f.getString("format") + " · " + f.getString("desc"))
                    .put("live", live()).put("started", cur >= 0).put("ended", ended).put("teams", new JSONArray().put(t1).put(t2))
                    .put("score", sc).put("status", status()).put("venue", f.getString("venue"));
        }

        /** The match centre: match facts, scores, the current innings' scorecard and commentary. */
        JSONObject page() {
            JSONObject m = new JSONObject().put("id", id).put("live", live()).put("started", cur >= 0).put("ended", ended)
                    .put("format", f.getString("format")).put("series", f.getString("series")).put("desc", f.getString("desc"))
                    .put("status", status()).put("venue", f.getString("venue"));
            for (int i = 1; i <= 2; i++) m.put("t" + i, new JSONObject().put("name", i == 1 ? t1 : t2)
                    .put("short", D.getJSONObject("teams").getJSONObject(i == 1 ? t1 : t2).getString("short")));
            JSONArray ms = new JSONArray(), cs = new JSONArray();
            for (Inn in : inn) if (in != null) {
                ms.put(new JSONObject().put("team", in.team).put("runs", in.runs).put("wickets", in.wk).put("overs", in.overs()));
                cs.put(new JSONObject().put("short", in.sh).put("runs", in.runs).put("wickets", in.wk).put("overs", in.overs()));
            }
            m.put("scores", ms);
            JSONObject o = new JSONObject().put("match", m);
            if (cur < 0) return o;
            Inn in = inn[cur];
            JSONObject mini = new JSONObject().put("crr", String.format(Locale.US, "%.2f", in.legal == 0 ? 0 : in.runs * 6.0 / in.legal));
            if (cur == 1 && !ended) {
                int need = inn[0].runs + 1 - in.runs, left = overs * 6 - in.legal;
                mini.put("rrr", String.format(Locale.US, "%.2f", need * 6.0 / left)).put("target", inn[0].runs + 1)
                        .put("oversRem", left / 6 + "." + left % 6);
            }
            JSONArray bat = new JSONArray(), bowl = new JSONArray();
            for (int i = 0; i < Math.min(in.next, 11); i++)
                if (in.how[i] == null)
                    bat.put(new JSONObject().put("name", in.bat[i]).put("striker", !in.done && i == in.st).put("runs", in.r[i])
                            .put("balls", in.b[i]).put("fours", in.f4[i]).put("sixes", in.s6[i])
                            .put("sr", String.format(Locale.US, "%.2f", in.b[i] == 0 ? 0 : in.r[i] * 100.0 / in.b[i])));
            for (int i : new int[]{in.bowler, in.prev}) if (i >= 0) bowl.put(in.bowling(i));
            mini.put("bat", bat).put("bowl", bowl).put("partnership", in.done ? "" : in.pr + " (" + in.pb + ")").put("lastWicket", in.lastW);
            return o.put("comm", new JSONObject().put("data", new JSONObject().put("scores", cs).put("status", status())
                    .put("mini", mini).put("items", new JSONArray(in.log))));
        }
    }
}
