/*
 * Robolectric tests that each walk one reader path end to end: they build real activities, tap
 * their views, then check both the screen and what the API reports through Api.getSync. Prefs,
 * Auth and the API cookies are static state that every test shares. So fresh resets them and pins
 * the clock to MarketsTest.OPEN before each test, and realTime releases the clock afterwards.
 * Tests that need an account call signUp first, and several read the first top story through top
 * to compare the screen with what the API serves. Background results are awaited with T.until
 * rather than asserted at once.
 */
package com.briviro.news;

import static com.briviro.news.MarketsTest.clock;
import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.MarketsTest.tap;
import static com.briviro.news.MarketsTest.text;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** One test per mend of issues 5, 12 and 13, each tried as a reader would through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MendsTest {
    /**
     * Onboarding is marked done and the alert prompt marked as asked, so MainActivity opens
     * straight onto its tabs. POST_NOTIFICATIONS is granted so the quiet-hours test can post
     * alerts.
     */
    @Before public void fresh() throws Exception {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Prefs.setLang("en");
        Auth.user = null;
        Api.clearCookies();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        clock(MarketsTest.OPEN);
    }

    @After public void realTime() throws Exception { clock(null); }

    /**
     * The reaction comes from the first button of the EngageView's second child row. The test then
     * waits until the API reports it as the reader's own reaction, and until the profile screen
     * shows a total of 2 points.
     */
    @Test public void signedInReaderReactsAndSeesItInProfileStats() throws Exception {
        signUp();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        long id = top().getLong("id");
        EngageView e = new EngageView(a, id, "t", "u");
        ((ViewGroup) e.getChildAt(1)).getChildAt(0).performClick();
        // The reactions endpoint is polled because the click posts in the background; "informed"
        // is the value the test expects that first button to send.
        T.until(() -> "informed".equals(Api.getSync(Api.base() + "/api/reactions?post=" + id).optString("mine")));
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        T.until(() -> text(p).contains("2\n" + s(R.string.points)));
    }

    @Test public void hindiWebLinkOpensTheHindiArticle() throws Exception {
        JSONObject h = Api.getSync(Api.HI + "/api/app/v1/feed?cat=top&n=1").getJSONArray("items").getJSONObject(0);
        // The web link is the Hindi base plus the story's "p" path. MainActivity is expected to
        // pass it on to ArticleActivity with the Hindi base in the "base" extra, and the article
        // built from that Intent must then show the Hindi title.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Api.HI + h.getString("p")))).setup();
        Intent in = started(ArticleActivity.class);
        assertEquals(Api.HI, in.getStringExtra("base"));
        ArticleActivity art = Robolectric.buildActivity(ArticleActivity.class, in).setup().get();
        String title = h.getString("title");
        T.until(() -> text(art).contains(title));
    }

    @Test public void quietHoursPickedInSettingsSilenceAlerts() {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        Prefs.setAlerts(true);
        Prefs.putBool("n_quiet", true);
        NotifySettingsActivity a = Robolectric.buildActivity(NotifySettingsActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) a.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Each pass sets a two-hour quiet window and posts a test alert. With now = 600 (10:00),
        // the first pass gives from = 1980 % 1440 = 540 and to = 660, a window around now, so the
        // alert must only alert its summary. The second pass gives 660 to 780, which has not
        // begun, so it alerts fully. The modulo keeps both ends inside one day, so near midnight
        // the first window wraps: now = 1430 gives 1370 to 50.
        for (int from : new int[]{now + 1380, now + 60}) {
            Prefs.putNum("n_quiet_from", from % 1440);
            Prefs.putNum("n_quiet_to", (from + 120) % 1440);
            tap(a, s(R.string.n_test));
            // Notification 9001 is read back after the tap to see which group alert behaviour it
            // was posted with.
            int alert = shadowOf(nm).getNotification(9001).getGroupAlertBehavior();
            assertEquals(from == now + 60 ? Notification.GROUP_ALERT_ALL : Notification.GROUP_ALERT_SUMMARY, alert);
        }
    }

    /**
     * Tapping the row's title, not the switch itself, must both store the new value and move the
     * switch.
     */
    @Test public void tapOnASettingsRowSavesItsSwitch() {
        Prefs.setAlerts(true);
        Prefs.putBool("n_breaking", true);
        NotifySettingsActivity a = Robolectric.buildActivity(NotifySettingsActivity.class).setup().get();
        tap(a, s(R.string.n_breaking));
        assertFalse(Prefs.bool("n_breaking", true));
        assertFalse(NotifyTest.switchOf(a, R.string.n_breaking).isChecked());
    }

    @Test public void bookmarkRemovedInTheArticleLeavesTheAccount() throws Exception {
        signUp();
        Story st = Story.from(top());
        // Unsaving first makes the first menu tap a save, whatever earlier tests left in Prefs.
        if (Prefs.isSaved(st.id)) Prefs.toggleSaved(st);
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("story", st.toJson().toString()).putExtra("id", st.id).putExtra("base", Api.WWW)).setup().get();
        // The bookmark list is matched as raw JSON text, so this fragment finds the story's entry
        // whatever else the list holds.
        String key = "\"item_key\":\"" + st.id + "\"";
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.a_save, 0);
        T.until(() -> Api.getSync(Api.base() + "/api/user/bookmarks").toString().contains(key));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.a_save, 0);
        // The local saved flag must change at once, while the removal from the account is awaited
        // below.
        assertFalse(Prefs.isSaved(st.id));
        T.until(() -> !Api.getSync(Api.base() + "/api/user/bookmarks").toString().contains(key));
    }

    @Test public void sectionFeedOpenedAgainShowsEachStoryOnce() throws Exception {
        String cat = "top"; // the stand-in's one feed of more than a page (sections hold a few stories each)
        // The second opening gets the cached first page, then the network's.
        for (int k = 0; k < 2; k++) {
            FeedActivity f = Robolectric.buildActivity(FeedActivity.class, new Intent().putExtra("cat", cat).putExtra("title", cat)).setup().get();
            FeedAdapter ad = (FeedAdapter) ((RecyclerView) views(f.getWindow().getDecorView(), v -> v instanceof RecyclerView).get(0)).getAdapter();
            // The test waits for 14 items, then sleeps and drains the main looper so a page
            // arriving later from the network has landed before counting. Fourteen distinct ids
            // among 14 items shows no story was added twice.
            T.until(() -> ad.items.size() >= 14);
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            Set<Long> ids = new HashSet<>();
            for (Story x : ad.items) ids.add(x.id);
            assertEquals(14, ids.size());
            assertEquals(14, ad.items.size());
        }
    }

    @Test public void hourlyChartShowsFahrenheit() throws Exception {
        Prefs.put("wx_unit", "f");
        Prefs.put("wx_place", new JSONObject().put("lat", 19.076).put("lon", 72.8777).put("name", "Mumbai").toString());
        // The expected first label converts the API's Celsius value and rounds it: 30 gives 30 × 9
        // / 5 + 32 = 86, shown as "86°".
        JSONObject h0 = Api.getSync(Api.v1("weather?lat=19.076&lon=72.8777&name=Mumbai")).getJSONArray("hours").getJSONObject(0);
        String first = Math.round(h0.getDouble("temp") * 9 / 5 + 32) + "°";
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.nav_weather).performClick();
        // onDraw is called by hand on a Canvas that records each drawText string, so the labels
        // can be read without real rendering. The first string drawn must be the first hour's
        // temperature.
        T.until(() -> {
            List<String> drawn = new ArrayList<>();
            for (Object v : views(m.getWindow().getDecorView(), v -> v instanceof HourlyChartView))
                ((HourlyChartView) v).onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
                    @Override public void drawText(String t, float x, float y, Paint p) { drawn.add(t); }
                });
            return !drawn.isEmpty() && drawn.get(0).equals(first);
        });
    }

    /**
     * Native graphics mode gives real text measurement, so getLineCount reflects true wrapping.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyMoverShowsItsWholePriceOnOneLine() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.nav_markets).performClick();
        Set<String> prices = new HashSet<>();
        JSONArray st = Api.getSync(Api.v1("markets")).getJSONArray("stocks");
        // Prices are formatted exactly as the screen shows them, so they can be matched as whole
        // texts.
        for (int i = 0; i < st.length(); i++) prices.add("₹" + Ui.inr(st.getJSONObject(i).getDouble("p"), 2));
        T.until(() -> text(m).contains(s(R.string.m_losers)));
        List<View> shown = views(m.getWindow().getDecorView(), v -> v instanceof TextView && prices.contains(((TextView) v).getText().toString()));
        // Twelve shown views must carry one of these prices, and each must fit on a single line.
        assertEquals(12, shown.size());
        for (View v : shown) assertEquals(((TextView) v).getText().toString(), 1, ((TextView) v).getLineCount());
    }

    @Test @Config(qualifiers = "w411dp-h860dp")
    public void dataSaverOnMobileDataLoadsSmallerPictures() throws Exception {
        // Picture widths are taken three times. First with data saver off; then with it on while
        // the starting network is expected to count as mobile data, when both must be narrower;
        // then over Wi-Fi, when they must match the first widths.
        long id = top().getLong("id");
        int[] full = pictures(id);
        Prefs.putBool("data_saver", true);
        int[] saver = pictures(id);
        assertTrue(saver[0] < full[0] && saver[1] < full[1]);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertArrayEquals(full, pictures(id));
    }

    /** Widths of the Home tab's first picture and of the article's first picture, as they load now. */
    private static int[] pictures(long id) {
        // The Home screen and the article are built fresh on each call, so their pictures load
        // under the current Prefs and network. Both are waited for until a CENTER_CROP ImageView
        // holding a drawable appears.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("id", id)).setup().get();
        Predicate<View> pic = v -> v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER_CROP
                && ((ImageView) v).getDrawable() != null;
        HomeTest.until(() -> m.findViewById(R.id.img) != null && pic.test(m.findViewById(R.id.img))
                && !views(a.findViewById(R.id.list), pic).isEmpty());
        // The drawable's intrinsic width is the size of the picture that was loaded, not the width
        // of the view.
        return new int[]{((ImageView) m.findViewById(R.id.img)).getDrawable().getIntrinsicWidth(),
                ((ImageView) views(a.findViewById(R.id.list), pic).get(0)).getDrawable().getIntrinsicWidth()};
    }

    /**
     * Asks the feed for one top item and returns the first element of its items.
     */
    private static JSONObject top() throws Exception { return Api.getSync(Api.v1("feed?cat=top&n=1")).getJSONArray("items").getJSONObject(0); }

    /**
     * Each run uses a new address built from System.nanoTime so runs do not meet an existing
     * account. The method blocks until the callback fires; the callback's result is ignored, and
     * Auth.in() is what must hold afterwards.
     */
    private static void signUp() {
        boolean[] done = {false};
        Auth.signup("Mira Reader", "mira" + System.nanoTime() + "@example.com", "Letters-and-1234", false, (ok, m) -> done[0] = true);
        T.until(() -> done[0]);
        assertTrue(Auth.in());
    }
}
