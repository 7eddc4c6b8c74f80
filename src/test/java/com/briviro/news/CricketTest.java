/*
 * Tests the cricket tab and the match page against the site. The site clock is pinned, through
 * MarketsTest's helper, to a fixed afternoon India time and reset after each test. Expected text
 * is fetched with Api.getSync and compared with the screen text, so the tests follow whatever
 * matches the site returns. Each test needs at least one live match to exist at that time.
 */
package com.briviro.news;

import static com.briviro.news.MarketsTest.clock;
import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.MarketsTest.tap;
import static com.briviro.news.MarketsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cricket tab and match page against the stand-in, its clock fixed to a Wednesday afternoon with play on. */
@RunWith(RobolectricTestRunner.class)
public class CricketTest {
    @Before public void fresh() throws Exception {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        // A fixed time keeps the same split of live, upcoming and finished matches on every run.
        clock("2026-12-16T15:00:00+05:30");
    }

    /**
     * clock(null) returns the site to real time.
     */
    @After public void realTime() throws Exception { clock(null); }

    @Test public void cricketTabListsLiveUpcomingAndResultsAndOpensAMatch() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.nav_cricket).performClick();
        JSONArray ms = Api.getSync(Api.v1("cricket")).getJSONArray("matches");
        List<List<JSONObject>> by = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // Each match goes into one group: live at index 0, otherwise ended at index 2, otherwise
        // upcoming at index 1. This index order matches the chip array below.
        for (int i = 0; i < ms.length(); i++) {
            JSONObject x = ms.getJSONObject(i);
            by.get(x.getBoolean("live") ? 0 : x.getBoolean("ended") ? 2 : 1).add(x);
        }
        int[] chip = {R.string.c_live, R.string.c_upcoming, R.string.c_results};
        // A chip label is its string, two spaces and the group size, so a live group of 3 reads as
        // the c_live text followed by "  3".
        T.until(() -> text(m).contains(s(chip[0]) + "  " + by.get(0).size()));
        // Chips are visited as results, upcoming, then live, so the screen ends on live for the
        // tap below. Each time, only the chosen group's statuses may be on screen.
        for (int t : new int[]{2, 1, 0}) {
            tap(m, s(chip[t]) + "  " + by.get(t).size());
            for (int g = 0; g < 3; g++)
                for (JSONObject x : by.get(g)) assertEquals(g == t, text(m).contains(x.getString("status")));
        }
        JSONObject live = by.get(0).get(0), inn = live.getJSONArray("score").getJSONObject(0);
        // The first innings is shown as runs/wickets (overs), so 145 runs for 3 wickets in 18.2
        // overs reads "145/3 (18.2)".
        assertTrue(text(m).contains(inn.getInt("r") + "/" + inn.getInt("w") + " (" + inn.getDouble("o") + ")"));
        tap(m, live.getString("status"));
        Intent in = started(CricketMatchActivity.class);
        assertEquals(live.getString("id"), in.getStringExtra("id"));
        assertEquals(live.getString("name"), in.getStringExtra("title"));
    }

    @Test public void matchPageShowsScorecardAndCommentaryFiltersHighlightsAndShares() throws Exception {
        JSONArray ms = Api.getSync(Api.v1("cricket")).getJSONArray("matches");
        JSONObject live = null;
        // Walking backwards and overwriting keeps the first live match in list order.
        for (int i = ms.length() - 1; i >= 0; i--) if (ms.getJSONObject(i).getBoolean("live")) live = ms.getJSONObject(i);
        String id = live.getString("id");
        JSONObject d = Api.getSync(Api.v1("cricket-match?id=" + id)).getJSONObject("comm").getJSONObject("data");
        JSONObject mini = d.getJSONObject("mini"), bat = mini.getJSONArray("bat").getJSONObject(0);
        CricketMatchActivity a = Robolectric.buildActivity(CricketMatchActivity.class, new Intent()
                .putExtra("id", id).putExtra("title", live.getString("name"))).setup().get();
        // The partnership line is the sign that the mini scorecard has loaded.
        T.until(() -> text(a).contains("Partnership: " + mini.optString("partnership")));
        String t = text(a);
        JSONObject sc = d.getJSONArray("scores").getJSONObject(0);
        assertTrue(t.contains(d.getString("status")) && t.contains(sc.getInt("runs") + "/" + sc.getInt("wickets")));
        assertTrue(t.contains("Last wicket: " + mini.getString("lastWicket")) && t.contains(mini.getString("crr")));
        // The striker's name carries a trailing " *".
        assertTrue(t.contains(bat.getString("name") + (bat.getBoolean("striker") ? " *" : "")));
        assertTrue(t.contains(mini.getJSONArray("bowl").getJSONObject(0).getString("name")));

        JSONArray items = d.getJSONArray("items");
        String key = null, plain = null;
        // Items with an empty event are plain commentary. The last item of each sort is kept for
        // the checks.
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("event").isEmpty()) plain = items.getJSONObject(i).getString("text");
            else key = items.getJSONObject(i).getString("text");
        assertTrue(t.contains(key) && t.contains(plain));
        // The Highlights filter keeps event items and hides plain ones.
        tap(a, "Highlights");
        assertTrue(text(a).contains(key));
        assertFalse(text(a).contains(plain));

        a.tb.getMenu().performIdentifierAction(R.id.cm_share, 0);
        Intent ch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        // The shared text is the match name, a newline, and the site's match URL, with "cb"
        // removed from the id and share tracking parameters appended.
        assertEquals(live.getString("name") + "\n" + Api.base() + "/cricket/match/" + id.replace("cb", "")
                + "?utm_source=android_app&utm_medium=share", ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
