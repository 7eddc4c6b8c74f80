/*
 * Robolectric tests that open the watchlist, briefing, compare, comments and audio screens the way
 * a reader reaches them: from a settings row, a notification tab, the home rail or an article.
 * Each test then checks what the screen shows and what it changes in Prefs and the account. A
 * screen is built from the Intent its entry tap started, read with T.started. fresh empties the
 * watchlist and price alerts, turns alerts on and signs out before each test. all reads a screen
 * by joining the text of every shown TextView, and tap presses the nearest clickable ancestor of a
 * matching text.
 */
package com.briviro.news;

import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Watchlist, briefing, compare, comments and audio, each opened from a place that starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before public void fresh() {
        Prefs.put("watch", "[]");
        Prefs.putPriceAlerts(new JSONArray());
        Prefs.putBool("onboarded", true);
        Prefs.setAlerts(true);
        Prefs.setAskedAlerts();
        Auth.user = null;
        Api.clearCookies();
    }

    @Test public void watchlistAddsAndRemovesInPrefsAndAccount() throws Exception {
        signUp();
        // A price alert for a symbol that is not on the watchlist must still be listed by name on
        // the watchlist screen.
        Prefs.putPriceAlerts(new JSONArray().put(new JSONObject().put("s", "X").put("n", "Xylo").put("above", 120).put("below", 0)));
        NotifySettingsActivity ns = Robolectric.buildActivity(NotifySettingsActivity.class).setup().get();
        // The price row in notification settings is the entry point, and the Intent it starts
        // builds WatchlistActivity.
        tap(ns, s(R.string.n_price));
        WatchlistActivity w = Robolectric.buildActivity(WatchlistActivity.class, started(WatchlistActivity.class)).setup().get();
        assertTrue(all(w).contains("Xylo"));

        // Add through the stock search: the stand-in's first match is the one picked.
        String q = Api.getSync(Api.v1("markets")).getJSONArray("stocks").getJSONObject(0).getString("s");
        // The first result for the same query is the expected pick, because search always clicks
        // the first match.
        String sym = Api.getSync(Api.v1("stocks?q=" + q)).getJSONArray("items").getJSONObject(0).getString("s");
        // Menu item 1 opens the search dialog that search then fills in.
        w.tb.getMenu().performIdentifierAction(1, 0);
        search(q);
        assertTrue(Prefs.inWatch(sym));
        // The account's watchlist is matched as quoted text in its JSON, so the symbol must appear
        // as a string element.
        T.until(() -> account().toString().contains("\"" + sym + "\""));
        double price = Api.getSync(Api.v1("quote?symbol=" + sym)).getDouble("price");
        // The row shows the quote in rupees with two decimals, as formatted by Ui.inr.
        T.until(() -> all(w).contains("₹" + Ui.inr(price, 2)));

        tap(w, sym);
        Intent st = started(StockActivity.class);
        assertEquals(sym, st.getStringExtra("symbol"));

        // Each row has a bin carrying the remove description. With the stock listed first, the
        // first bin removes it and leaves only the price-alert row, so the empty-watchlist text
        // shows.
        List<View> bins = views(w.body, v -> s(R.string.remove_watch).equals(v.getContentDescription()));
        bins.get(0).performClick();
        assertFalse(Prefs.inWatch(sym));
        assertTrue(all(w).contains(s(R.string.watch_empty)));
        T.until(() -> !account().toString().contains("\"" + sym + "\""));
        views(w.body, v -> s(R.string.remove_watch).equals(v.getContentDescription())).get(0).performClick();
        // The remaining bin belongs to the price alert, so pressing it must empty the alerts list.
        assertEquals(0, Prefs.priceAlerts().length());
        assertFalse(all(w).contains("Xylo"));
    }

    @Test public void briefingFromNotificationTabOpensStoriesAndTopics() throws Exception {
        // An open_tab extra of "briefing" must make MainActivity start BriefingActivity.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_tab", "briefing")).setup();
        BriefingActivity b = Robolectric.buildActivity(BriefingActivity.class, started(BriefingActivity.class)).setup().get();
        JSONObject br = Api.getSync(Api.v1("briefing"));
        JSONObject top = br.getJSONArray("top").getJSONObject(0);
        JSONObject mk = br.getJSONObject("markets").getJSONArray("items").getJSONObject(0);
        JSONObject topic = br.getJSONArray("topics").getJSONObject(0);
        T.until(() -> all(b).contains(top.optString("title")));
        String text = all(b);
        assertTrue(text.contains(s(R.string.b_top)) && text.contains(s(R.string.b_markets)) && text.contains(mk.getString("name")));
        // Any of the three greetings is accepted, so the check holds at every time of day.
        assertTrue(text.contains(s(R.string.greet_m)) || text.contains(s(R.string.greet_a)) || text.contains(s(R.string.greet_e)));

        // Top stories are listed with a number and topics with a leading "#". Each must open its
        // article or its tag feed.
        tap(b, "1. " + top.getString("title"));
        assertEquals(top.getLong("id"), started(ArticleActivity.class).getLongExtra("id", 0));
        tap(b, "#" + topic.getString("name"));
        assertEquals(topic.getString("slug"), started(FeedActivity.class).getStringExtra("tag"));
    }

    @Test public void compareFromHomeRailDrawsChosenSymbolsPerRange() throws Exception {
        CompareActivity c = fromRail(R.string.menu_compare, CompareActivity.class);
        // The first match for the query "a" is what search picks, so its symbol is the one that
        // must reach the legend.
        String sym = Api.getSync(Api.v1("stocks?q=a")).getJSONArray("items").getJSONObject(0).getString("s");
        c.tb.getMenu().performIdentifierAction(1, 0);
        search("a");
        T.until(() -> legend(c, sym) != null);
        // The legend's change for the default range is compared with the same change worked out
        // from the 1mo chart, to within 0.2 points.
        assertEquals(change(sym, "1mo"), legend(c, sym), 0.2);
        TextView line = (TextView) views(c.body, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(sym)).get(0);
        // The legend line must be drawn in MultiLineView's colour for the first series.
        assertEquals(new MultiLineView(c).color(0), line.getCurrentTextColor());

        tap(c, "1Y");
        double y = change(sym, "1y");
        T.until(() -> legend(c, sym) != null && Math.abs(legend(c, sym) - y) < 0.2);
        // Tapping the legend line removes the series, so its legend and every text holding the
        // symbol must disappear.
        line.performClick();
        assertEquals(null, legend(c, sym));
        assertFalse(all(c).contains(sym));
    }

    @Test public void commentsFromArticleGuestSignsInThenPostIsListed() throws Exception {
        JSONObject story = Api.getSync(Api.v1("feed?cat=top&n=14")).getJSONArray("items").getJSONObject(0);
        Activity host = Robolectric.buildActivity(InboxActivity.class).setup().get();
        EngageView ev = new EngageView(host, story.getLong("id"), story.getString("title"), "https://www.news-site.example/x");
        // The comments button's text is a leading symbol, two spaces, then the comments label.
        tap(ev, "\uD83D\uDCAC  " + s(R.string.comments));
        Intent in = started(CommentsActivity.class);
        assertEquals(story.getLong("id"), in.getLongExtra("id", 0));
        CommentsActivity c = Robolectric.buildActivity(CommentsActivity.class, in).setup().get();
        int n = Api.getSync(Api.base() + "/api/comments?post=" + story.getLong("id")).getJSONArray("items").length();
        // The expected count line depends on the comments the API already holds: the no-comments
        // text for 0, otherwise the formatted count.
        T.until(() -> all(c).contains(n == 0 ? s(R.string.no_comments) : c.getString(R.string.comments_n, n)));

        EditText box = (EditText) views(c.body, v -> v instanceof EditText).get(0);
        String text = "Well argued " + System.nanoTime();
        box.setText(text);
        // A guest's post is expected to start AuthActivity rather than post.
        tap(c, s(R.string.post_btn));
        assertNotNull(started(AuthActivity.class));

        signUp();
        // Once signed up, the same post goes through: the box clears, the text is listed with the
        // pending-moderation note, and the count rises by one.
        tap(c, s(R.string.post_btn));
        T.until(() -> box.getText().length() == 0 && all(c).contains(text));
        assertTrue(all(c).contains(s(R.string.pending_mod)));
        assertTrue(all(c).contains(c.getString(R.string.comments_n, n + 1)));
    }

    @Test public void audioFromHomeRailSpeaksTheTopHeadlines() throws Exception {
        AudioActivity a = fromRail(R.string.menu_audio, AudioActivity.class);
        JSONArray items = Api.getSync(Api.v1("feed?cat=top&n=14")).getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) titles.add(items.getJSONObject(i).getString("title"));
        T.until(() -> all(a).contains("1. " + titles.get(0)));
        tap(a, s(R.string.listen));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow's init listener is fired by hand with SUCCESS, which is when the screen is
        // expected to queue the titles.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken list must equal the feed titles in feed order, one utterance per title.
        assertEquals(titles, shadowOf(tts).getSpokenTextList());
        assertTrue(all(a).contains(s(R.string.stop)));
        tap(a, s(R.string.stop));
        assertTrue(shadowOf(tts).isStopped());
        assertTrue(all(a).contains(s(R.string.listen)));
    }

    // ---- helpers ----

    private static void signUp() {
        boolean[] done = {false};
        Auth.signup("Tess Reader", "tess" + System.nanoTime() + "@example.com", "Plenty-0f-Letters", false, (ok, m) -> done[0] = true);
        T.until(() -> done[0]);
        assertTrue(Auth.in());
    }

    /**
     * A missing /api/me response or watchlist gives an empty array, so callers can always call
     * toString on the result.
     */
    private static JSONArray account() {
        JSONObject me = Api.getSync(Api.base() + "/api/me");
        return me == null || me.optJSONArray("watchlist") == null ? new JSONArray() : me.optJSONArray("watchlist");
    }

    /** The % change the stand-in's chart gives over a range, from first close to last. */
    private static double change(String sym, String range) throws Exception {
        // The symbol is sent with ".NS" appended. The change is last close over first: 100 to 103
        // gives (1.03 − 1) × 100 = 3.0.
        JSONArray c = Api.getSync(Api.base() + "/api/markets/chart?symbol=" + sym + ".NS&range=" + range).getJSONArray("c");
        return (c.getDouble(c.length() - 1) / c.getDouble(0) - 1) * 100;
    }

    /** The change the legend shows for a symbol, or null before its series is drawn. */
    private static Double legend(CompareActivity c, String sym) {
        for (View v : views(c.body, v -> v instanceof TextView)) {
            String t = ((TextView) v).getText().toString();
            // A legend line starts with the dot, two spaces, the symbol and three spaces. The
            // number is the text after the last space with "%" removed, so a line ending "2.5%"
            // gives 2.5.
            if (t.startsWith("●  " + sym + "   ")) return Double.parseDouble(t.substring(t.lastIndexOf(' ') + 1).replace("%", ""));
        }
        return null;
    }

    /**
     * The rail label may not be present right after setup, so the helper waits for it, taps it and
     * builds the screen the tap started.
     */
    private static <A extends Activity> A fromRail(int label, Class<A> c) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        T.until(() -> !views(m.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s(label))).isEmpty());
        tap(m, s(label));
        return Robolectric.buildActivity(c, started(c)).setup().get();
    }

    /** Types the query into the search dialog, searches, and picks the first match. */
    private static void search(String q) {
        // The search dialog is the latest dialog shown. After its positive button, the helper
        // waits for a new dialog, the list of matches, and clicks its first item.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(q);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        T.until(() -> ShadowDialog.getLatestDialog() != d);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String all(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Only shown TextViews count, one per line, so hidden views cannot satisfy a contains
        // check.
        for (View v : views(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown())) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    private static void tap(Activity a, String text) { tap(a.getWindow().getDecorView(), text); }

    /** Clicks the nearest clickable view holding a shown text. */
    private static void tap(View root, String text) {
        // The walk stops when getParent is no longer a View, at the top of the tree. The first
        // clickable ancestor is clicked and the looper drained; if no match has one, an
        // AssertionError names the text.
        for (View v : views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text))) {
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null)
                if (x.isClickable()) { x.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); return; }
        }
        throw new AssertionError("no clickable \"" + text + "\"");
    }
}
