/*
 * Tests the markets tab in MainActivity, StockActivity, PortfolioActivity and PriceWorker against
 * the API, with the server's clock pinned through a POST to /_site/clock so market-hours behaviour
 * is repeatable. Before each test, price alerts, the watchlist and the portfolio are emptied,
 * notification permission is granted and the clock is set to an open session. After each test,
 * real time is restored. Expected figures are fetched from the same endpoints and formatted with
 * Ui.inr, so the assertions follow whatever the server returns.
 */
package com.briviro.news;

import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Markets tab, stock page, portfolio and price alerts against the stand-in, its clock fixed to a session. */
@RunWith(RobolectricTestRunner.class)
public class MarketsTest {
    /**
     * OPEN falls inside a trading session and SATURDAY on a weekend, both at 11:00 with a +05:30
     * offset.
     */
    static final String OPEN = "2026-12-16T11:00:00+05:30", SATURDAY = "2026-12-19T11:00:00+05:30";

    @Before public void fresh() throws Exception {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        // Alerts start off, so the stock-page test can show that saving a price alert turns them
        // on.
        Prefs.setAlerts(false);
        Prefs.putPriceAlerts(new JSONArray());
        Prefs.put("watch", "[]");
        Prefs.put("portfolio", "[]");
        // The permission lets PriceWorker post its notification in the worker test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        clock(OPEN);
    }

    /**
     * Sends a JSON null, so tests run after this class do not see the pinned time.
     */
    @After public void realTime() throws Exception { clock(null); }

    @Test public void marketsTabShowsTheBoardAndOpensAStockAndAnIndex() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.nav_markets).performClick();
        JSONObject mk = Api.getSync(Api.v1("markets"));
        JSONObject nifty = mk.getJSONArray("idx").getJSONObject(0), fii = mk.getJSONObject("fii");
        // Waiting for the first index's price, to two decimals, shows that the board has loaded
        // before its headings are checked.
        T.until(() -> text(m).contains(Ui.inr(nifty.optDouble("price"), 2)));
        String t = text(m);
        for (int id : new int[]{R.string.m_open, R.string.m_heatmap, R.string.m_gainers, R.string.m_losers,
                R.string.m_sectors, R.string.m_flows, R.string.m_global, R.string.m_assets})
            assertTrue(t.contains(s(id)));
        // The FII/DII flows line must read asOf, then cash market, then the crore unit, in that
        // order.
        assertTrue(t.contains(fii.getString("asOf") + " · cash market · ₹ crore"));
        assertTrue(t.contains(mk.getJSONArray("sectors").getJSONObject(0).getString("name")));
        assertTrue(t.contains(mk.getJSONArray("assets").getJSONObject(0).getString("name")));

        // The top-left tile is the heaviest stock of the heaviest sector.
        JSONArray st = mk.getJSONArray("stocks");
        Map<String, Double> sec = new HashMap<>();
        // Sums the weight w of each sector, then keeps the stock with the largest w in the
        // heaviest sector. With A=3+2 and B=4, sector A wins and its stock of weight 3 is picked.
        // A strict greater-than keeps the first stock on a tie.
        for (int i = 0; i < st.length(); i++) sec.merge(st.getJSONObject(i).getString("sec"), st.getJSONObject(i).getDouble("w"), Double::sum);
        String top = sec.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey(), sym = null;
        double w = 0;
        for (int i = 0; i < st.length(); i++)
            if (st.getJSONObject(i).getString("sec").equals(top) && st.getJSONObject(i).getDouble("w") > w) {
                sym = st.getJSONObject(i).getString("s");
                w = st.getJSONObject(i).getDouble("w");
            }
        View map = views(m.getWindow().getDecorView(), v -> v instanceof TreemapView).get(0);
        T.until(() -> map.getWidth() > 0);
        // A down and up touch at (3,3) lands on the top-left tile, which must open StockActivity
        // for that symbol.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) map.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 3, 3, 0));
        assertEquals(sym, started(StockActivity.class).getStringExtra("symbol"));

        tap(m, nifty.getString("name"));
        Intent in = started(StockActivity.class);
        assertEquals(nifty.getString("slug"), in.getStringExtra("slug"));
        // Tapping an index opens StockActivity with the index's slug and its y value instead of a
        // symbol.
        assertEquals(nifty.getString("y"), in.getStringExtra("y"));
    }

    @Test public void stockPageQuotesChartsEachRangeWatchesAndSavesAnAlert() throws Exception {
        JSONObject q = Api.getSync(Api.v1("quote?symbol=INFY"));
        StockActivity a = Robolectric.buildActivity(StockActivity.class, new Intent(RuntimeEnvironment.getApplication(), StockActivity.class)
                .putExtra("symbol", "INFY").putExtra("name", "Infosys")).setup().get();
        T.until(() -> text(a).contains("₹" + Ui.inr(q.optDouble("price"), 2)));
        assertTrue(text(a).contains("₹" + Ui.inr(q.getDouble("w52l"), 2)) && text(a).contains(q.getString("sector")));
        LineChartView chart = (LineChartView) views(a.body, v -> v instanceof LineChartView).get(0);
        String[] ranges = {"1d", "5d", "1mo", "6mo", "1y", "5y"};
        for (int i = 0; i < ranges.length; i++) {
            JSONObject c = Api.getSync(Api.base() + "/api/markets/chart?symbol=INFY.NS&range=" + ranges[i]);
            // Range buttons have ids 1000+i. 1d (id 1000) is already drawn, so it is not clicked.
            if (i > 0) a.findViewById(1000 + i).performClick();
            long first = c.getJSONArray("t").getLong(0);
            int last = c.getJSONArray("c").length() - 1;
            T.until(() -> chart.timeAt(0) == first);
            // The last point on every range must equal the quoted price to within 0.001, and the
            // first time must match the chart endpoint.
            assertEquals(q.getDouble("price"), chart.valueAt(last), 0.001);
        }

        a.tb.getMenu().performIdentifierAction(R.id.s_watch, 0);
        assertTrue(Prefs.inWatch("INFY"));
        a.tb.getMenu().performIdentifierAction(R.id.s_alert, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        fields(d).get(0).setText("2500");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the dialog's save finish and post its toast before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.alert_saved), ShadowToast.getTextOfLatestToast());
        JSONObject rule = Prefs.priceAlerts().getJSONObject(0);
        assertEquals("INFY", rule.getString("s"));
        // A price typed into the alert dialog's first field is stored as an above rule for the
        // symbol.
        assertEquals(2500, rule.getDouble("above"), 0);
        assertTrue(Prefs.alerts());
        // Saving an alert turns alerts on and enqueues exactly one unique work named price.
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("price").get().size());
    }

    @Test public void aLateChartOfAnEarlierRangeLeavesTheChosenRangeDrawn() throws Exception {
        // The reply for the 1d chart is held by a 1500 ms sleep, so it comes back after the 5d
        // chart chosen below.
        T.reply("range=1d", b -> { Thread.sleep(1500); return b; });
        StockActivity a = Robolectric.buildActivity(StockActivity.class, new Intent(RuntimeEnvironment.getApplication(), StockActivity.class)
                .putExtra("symbol", "INFY").putExtra("name", "Infosys")).setup().get();
        a.findViewById(1001).performClick();
        long week = Api.getSync(Api.base() + "/api/markets/chart?symbol=INFY.NS&range=5d").getJSONArray("t").getLong(0);
        LineChartView chart = (LineChartView) views(a.body, v -> v instanceof LineChartView).get(0);
        T.until(() -> chart.timeAt(0) == week);
        // 2000 ms is longer than the 1500 ms delay, so the late 1d reply has arrived and the idle
        // runs its callback. The chart must still show the 5d range.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(week, chart.timeAt(0));
    }

    @Test public void portfolioAddsALotBySearchShowsProfitAndRemovesIt() throws Exception {
        PortfolioActivity p = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
        assertTrue(text(p).contains(s(R.string.watch_empty)));
        // Menu item id 1 opens a search dialog. The query infosys produces a results list whose
        // first row opens the lot dialog.
        p.tb.getMenu().performIdentifierAction(1, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        fields(d).get(0).setText("infosys");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        T.until(() -> ShadowDialog.getLatestDialog() != d);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog lot = (AlertDialog) ShadowDialog.getLatestDialog();
        fields(lot).get(0).setText("10");
        // The lot dialog's first field is quantity and its second is the buy price. The tests rely
        // on views returning them in that order.
        fields(lot).get(1).setText("1500");
        lot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        double pl = (Api.getSync(Api.v1("quote?symbol=INFY")).getDouble("price") - 1500) * 10;
        // Profit is (price − 1500) × 10, with a plus or a minus sign (U+2212) and no decimals. A
        // price of 1600 gives pl = 1000 and "+₹" followed by Ui.inr(1000, 0).
        String shown = (pl >= 0 ? "+" : "−") + "₹" + Ui.inr(Math.abs(pl), 0);
        T.until(() -> text(p).contains(shown));
        // The row shows quantity × buy price, and the cost 10 × 1500 = 15,000.
        assertTrue(text(p).contains("INFY") && text(p).contains("10.0 × ₹1,500.00") && text(p).contains("₹15,000"));
        View row = views(p.body, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("INFY")).get(0);
        while (!row.isLongClickable()) row = (View) row.getParent();
        // A long press on the row removes the lot, which leaves the empty message and an empty
        // stored array.
        row.performLongClick();
        assertTrue(text(p).contains(s(R.string.watch_empty)));
        assertEquals("[]", Prefs.get("portfolio", ""));
    }

    @Test public void priceWorkerAlertsOnACrossedLevelOnlyWhileTheMarketIsOpen() throws Exception {
        double open = price("INFY");
        clock(SATURDAY);
        // above is one below the lower of the session and weekend INFY prices, so INFY sits over
        // it at both times. below is half the TCS price, so TCS never drops under it.
        double above = Math.min(open, price("INFY")) - 1, below = price("TCS") / 2;
        Prefs.setAlerts(true);
        Prefs.putPriceAlerts(new JSONArray().put(new JSONObject().put("s", "INFY").put("n", "Infosys").put("above", above).put("below", 0))
                .put(new JSONObject().put("s", "TCS").put("n", "TCS").put("above", 0).put("below", below)));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
        // The notification id is taken from the symbol's hash: 9000 plus a remainder below 900.
        int id = 9000 + Math.abs("INFY".hashCode()) % 900;

        assertEquals(ListenableWorker.Result.success(), work());
        assertNull(shadowOf(nm).getNotification(id));
        // With the clock on the weekend, the run succeeds, posts nothing and keeps both rules.
        assertEquals(2, Prefs.priceAlerts().length());

        clock(OPEN);
        assertEquals(ListenableWorker.Result.success(), work());
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals("📈 Infosys ₹" + Ui.inr(open, 2), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Crossed above ₹" + Ui.inr(above, 2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("TCS", Prefs.priceAlerts().getJSONObject(0).getString("s"));
        // At OPEN the INFY alert fires with its title and text and its rule is removed, leaving
        // only the TCS rule.
        assertEquals(1, Prefs.priceAlerts().length());
    }

    private static ListenableWorker.Result work() {
        // doWork is called directly on the calling thread, so the result and its effects can be
        // checked as soon as it returns.
        return TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), PriceWorker.class).build().doWork();
    }

    private static double price(String sym) throws Exception { return Api.getSync(Api.v1("quote?symbol=" + sym)).getDouble("price"); }

    // ---- shared by the markets, cricket and weather tests ----

    /** Fixes the stand-in's clock (ISO date-time), or back to real time with null. */
    static void clock(String at) throws Exception {
        Request rq = new Request.Builder().url(Api.WWW + "/_site/clock").post(RequestBody.create(
                new JSONObject().put("at", at == null ? JSONObject.NULL : at).toString(), MediaType.get("application/json"))).build();
        // Any reply other than 200 fails the test. try-with-resources closes the response.
        try (Response r = Api.client().newCall(rq).execute()) { assertEquals(200, r.code()); }
    }

    static List<EditText> fields(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        for (View v : views(d.getWindow().getDecorView(), v -> v instanceof EditText)) out.add((EditText) v);
        return out;
    }

    /** The text of every shown TextView. */
    static String text(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Texts are joined with newlines, so contains checks run over the whole screen, but no
        // single string can match across two views.
        for (View v : views(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown())) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** Clicks the nearest clickable view around a shown text. */
    static void tap(Activity a, String text) {
        // Takes the first shown text equal to text, climbs to its nearest clickable ancestor,
        // clicks it and idles. The climb stops at the root, where the parent is not a View. It
        // throws if no match has a clickable ancestor.
        for (View v : views(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)))
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null)
                if (x.isClickable()) { x.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no clickable \"" + text + "\"");
    }

}
