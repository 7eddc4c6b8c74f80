/*
 * Robolectric tests for the notification settings screen and for the alerts that the follow, price
 * and weather workers post and the inbox lists. fresh sets the "notified" preference to "," and
 * empties the inbox before each test, so the unread count starts at zero. realTime undoes any
 * clock pinned with MarketsTest.clock. switchOf finds a settings row's switch from its title and
 * flip presses it with touch events; MendsTest reuses switchOf.
 */
package com.briviro.news;

import static com.briviro.news.MarketsTest.clock;
import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.MarketsTest.tap;
import static com.briviro.news.MarketsTest.text;
import static com.briviro.news.T.views;
import static com.briviro.news.WorkersTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.Arrays;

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

/** The notification settings screen, and the follow, price and weather alerts with the inbox. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    @Before public void fresh() {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Prefs.setLang("en");
        Prefs.put("notified", ",");
        Prefs.clearInbox();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void realTime() throws Exception { clock(null); }

    @Test public void settingsTurnAlertsOnPickCategoriesAndQuietHours() throws Exception {
        Prefs.setAlerts(false);
        Prefs.putBool("n_cricket", false);
        Prefs.putBool("n_quiet", false);
        Prefs.putNum("n_quiet_from", 1380);
        Prefs.putList("n_cats", new ArrayList<>());
        NotifySettingsActivity a = Robolectric.buildActivity(NotifySettingsActivity.class).setup().get();
        // With the master switch off, only one switch is expected on screen, so the other rows
        // must appear only once alerts are on.
        assertEquals(1, views(a.body, v -> v instanceof MaterialSwitch).size());
        flip(switchOf(a, R.string.n_master));
        assertTrue(Prefs.alerts());
        // Turning alerts on is expected to stamp lastBreaking with the current time, checked to
        // within a minute.
        assertTrue(System.currentTimeMillis() - Prefs.lastBreaking() < 60_000);
        flip(switchOf(a, R.string.n_cricket));
        assertTrue(Prefs.bool("n_cricket", false));
        WorkManager wm = WorkManager.getInstance(a);
        // Each switched-on kind must schedule exactly one unique work entry under its name.
        for (String w : new String[]{"breaking", "cricket"}) assertEquals(1, wm.getWorkInfosForUniqueWork(w).get().size());

        // The tap is repeated inside T.until because the categories row may not open an
        // AlertDialog on the first try.
        T.until(() -> { tap(a, s(R.string.n_cats)); return ShadowDialog.getLatestDialog() instanceof AlertDialog; });
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list item is found by its shown text and clicked by its position.
        for (int i = 0; i < l.getCount(); i++) if ("World".equals(l.getItemAtPosition(i).toString())) l.performItemClick(null, i, i);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("world"), Prefs.list("n_cats"));

        flip(switchOf(a, R.string.n_quiet));
        tap(a, s(R.string.n_from));
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 22:30 is stored as minutes after midnight, 22 × 60 + 30 = 1350, and shown back on the
        // screen as "22:30".
        t.updateTime(22, 30);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs.bool("n_quiet", false));
        assertEquals(22 * 60 + 30, Prefs.num("n_quiet_from", 0));
        assertTrue(text(a).contains("22:30"));
    }

    @Test public void followPriceAndRainAlertsFillTheInboxAndOpenTheirScreens() throws Exception {
        clock(MarketsTest.OPEN);
        Prefs.setAlerts(true);
        JSONObject s0 = Api.getSync(Api.v1("feed?cat=top&n=1")).getJSONArray("items").getJSONObject(0);
        Prefs.putBool("n_follow", true);
        Prefs.putList("follows", Arrays.asList("topic:" + s0.getString("cs")));
        // Setting this to one millisecond before the story's timestamp makes the followed topic's
        // top story newer than the last check.
        Prefs.putLng("last_follow", s0.getLong("ts") - 1);
        run(FollowWorker.class, 0);
        double p = Api.getSync(Api.v1("quote?symbol=INFY")).getDouble("price");
        // The threshold is one below the current price, so the rule is already crossed when
        // PriceWorker runs.
        Prefs.putPriceAlerts(new JSONArray().put(new JSONObject().put("s", "INFY").put("n", "Infosys").put("above", p - 1)));
        run(PriceWorker.class, 0);
        // Switching off general weather alerts, switching on rain and resetting wx_last_rain to 0
        // leave only the rain check to post for WeatherWorker at this fixed morning time.
        clock("2026-07-15T09:00:00+05:30");
        Prefs.putBool("n_weather", false);
        Prefs.putBool("n_rain", true);
        Prefs.putLng("wx_last_rain", 0);
        Prefs.put("wx_place", new JSONObject().put("lat", 19.076).put("lon", 72.8777).put("name", "Mumbai").toString());
        run(WeatherWorker.class, 0);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
        String follow = s0.getString("cat") + ": " + s0.getString("title"), price = "📈 Infosys ₹" + Ui.inr(p, 2), rain = "☔ Rain likely soon in Mumbai";
        // Follow alerts are expected under the story id modulo one million, so 12345678 gives
        // 345678. Price alerts are expected under 9000 plus the symbol's hash reduced to 0–899,
        // and the rain alert under 7003.
        WorkersTest.tap(shadowOf(nm).getNotification((int) (s0.getLong("id") % 1000000)));
        assertEquals(s0.getLong("id"), started(ArticleActivity.class).getLongExtra("id", 0));
        assertEquals(R.id.nav_markets, tab(WorkersTest.tap(shadowOf(nm).getNotification(9000 + Math.abs("INFY".hashCode()) % 900))));
        assertEquals(R.id.nav_weather, tab(WorkersTest.tap(shadowOf(nm).getNotification(7003))));

        // Three alerts stay unread until the inbox opens, which marks them all read. The order
        // check expects the reverse of the order the workers ran, and indexOf(rain) > 0 also
        // proves the rain text is present.
        assertEquals(3, Prefs.inboxUnread());
        InboxActivity in = Robolectric.buildActivity(InboxActivity.class).setup().get();
        String t = text(in);
        assertTrue(t.indexOf(rain) < t.indexOf(price) && t.indexOf(price) < t.indexOf(follow) && t.indexOf(rain) > 0);
        assertEquals(0, Prefs.inboxUnread());
        tap(in, follow);
        assertEquals(s0.getLong("id"), started(ArticleActivity.class).getLongExtra("id", 0));
        tap(in, rain);
        assertEquals("weather", started(MainActivity.class).getStringExtra("open_tab"));
    }

    /**
     * Returns the bottom tab selected in the MainActivity that a notification tap opened.
     */
    private static int tab(MainActivity m) { return ((BottomNavigationView) m.findViewById(R.id.nav)).getSelectedItemId(); }

    /** The switch of the settings row titled with the string. */
    static MaterialSwitch switchOf(NotifySettingsActivity a, int title) {
        // The walk goes from each matching title up through its parents until a view tagged with a
        // MaterialSwitch, so the row holds the switch as its tag. If no title leads to one, an
        // AssertionError names the title.
        for (View v : views(a.body, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(s(title))))
            for (View x = v; x != null; x = (View) x.getParent()) if (x.getTag() instanceof MaterialSwitch) return (MaterialSwitch) x.getTag();
        throw new AssertionError("no switch " + s(title));
    }

    /** A finger's tap on the switch itself. */
    private static void flip(View sw) {
        // A down and an up at (2, 2) inside the switch send the tap through its touch handling
        // rather than performClick. Draining the main looper afterwards lets the listeners run
        // before the caller asserts.
        for (int e : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
