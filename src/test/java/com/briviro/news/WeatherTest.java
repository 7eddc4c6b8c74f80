/*
 * Runs the Weather tab and WeatherWorker under Robolectric and checks them against values fetched
 * from the same API with Api.getSync, so expected temperatures, tips and labels come from the
 * reply rather than fixed numbers. Before each test the weather preferences are reset and the
 * clock is pinned through MarketsTest.clock; afterwards the clock and the default time zone are
 * put back. The screen tests open the tab with weatherTab and wait with T.until for text to
 * appear, since data arrives through network callbacks. The worker test calls doWork directly and
 * reads the posted notifications by their ids.
 */
package com.briviro.news;

import static com.briviro.news.MarketsTest.clock;
import static com.briviro.news.T.s;
import static com.briviro.news.MarketsTest.tap;
import static com.briviro.news.MarketsTest.text;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Weather tab for the default, a searched and a located place, and the weather alerts, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Captured when the test instance is built, before any test changes the zone, so realTime can
     * restore it.
     */
    private final TimeZone tz = TimeZone.getDefault();

    /**
     * Each test starts with onboarding and the alerts question marked done, an empty saved place,
     * Celsius as the unit and the clock pinned at midday at offset +05:30.
     */
    @Before public void fresh() throws Exception {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Prefs.put("wx_place", "");
        Prefs.put("wx_unit", "c");
        clock("2026-12-16T12:00:00+05:30");
    }

    /**
     * The worker test changes the process-wide default zone, so it is restored here along with the
     * clock.
     */
    @After public void realTime() throws Exception {
        clock(null);
        TimeZone.setDefault(tz);
    }

    @Test public void weatherTabShowsTheDefaultPlaceWhenLocationIsDeniedInCelsiusOrFahrenheit() throws Exception {
        MainActivity m = weatherTab();
        // Answering the last permission request with DENIED plays the user refusing location; the
        // tab must then fall back to New Delhi and show the denial toast.
        ShadowActivity.PermissionsRequest rq = shadowOf(m).getLastRequestedPermission();
        m.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(s(R.string.w_place_denied), ShadowToast.getTextOfLatestToast());
        // A direct request for New Delhi's coordinates gives the values the screen is expected to
        // show.
        JSONObject w = Api.getSync(Api.v1("weather?lat=28.6139&lon=77.209&name=New+Delhi"));
        JSONObject cur = w.getJSONObject("cur"), today = w.getJSONArray("days").getJSONObject(0);
        T.until(() -> text(m).contains("📍 New Delhi"));
        String t = text(m), rise = today.getString("sunrise");
        // shows needs a TextView whose whole text is the rounded number, so 23.6 must appear as a
        // view reading exactly "24".
        assertTrue(shows(m, String.valueOf(Math.round(cur.getDouble("temp")))) && t.contains(cur.getString("text")));
        assertTrue(t.contains(s(R.string.w_today)) && t.contains(s(R.string.w_tomorrow)) && t.contains(w.getJSONArray("tips").getString(0)));
        assertTrue(t.contains(w.getJSONObject("aqi").getString("label")));
        // Hours sit at characters 11 and 12 and minutes at 14 and 15 of the sunrise string; an
        // hour of 06 and minutes of 58 give 6 % 12 = 6, so the screen must read "6:58 AM".
        assertTrue(t.contains(Integer.parseInt(rise.substring(11, 13)) % 12 + ":" + rise.substring(14, 16) + " AM"));
        tap(m, "°C");
        assertEquals("f", Prefs.get("wx_unit", ""));
        // Tapping the unit label switches to Fahrenheit; 24 °C becomes 24 * 9 / 5 + 32 = 75.2,
        // shown as 75.
        assertTrue(shows(m, "°F") && shows(m, String.valueOf(Math.round(cur.getDouble("temp") * 9 / 5 + 32))));
    }

    @Test public void weatherSearchAndLocateLoadThosePlaces() throws Exception {
        // With New Delhi already saved, the tab opens on it and the search and locate steps
        // replace it.
        Prefs.put("wx_place", new JSONObject().put("lat", 28.6139).put("lon", 77.209).put("name", "New Delhi").toString());
        MainActivity m = weatherTab();
        T.until(() -> text(m).contains("📍 New Delhi"));
        tap(m, "🔎 " + s(R.string.w_search));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText("mumb");
        // Advances the main looper's clock by 300 ms so search work posted with a delay up to that
        // runs before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView lv = (ListView) views(d.getWindow().getDecorView(), v -> v instanceof ListView).get(0);
        T.until(() -> lv.getCount() > 0);
        // Suggestions join the city and state with two spaces on each side of the dot.
        assertEquals("Mumbai  ·  Maharashtra", lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        T.until(() -> text(m).contains("📍 Mumbai"));
        T.until(() -> Prefs.get("wx_place", "").contains("Mumbai"));

        // A granted coarse permission, an enabled network provider and a last known fix over
        // Bengaluru let the locate button resolve a place without any user step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) m.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97161);
        fix.setLongitude(77.59463);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        tap(m, "📍");
        T.until(() -> text(m).contains("📍 Bengaluru"));
        T.until(() -> Prefs.get("wx_place", "").contains("Bengaluru"));
        // The fix was 12.97161 but the saved latitude is exactly 12.972, so the place is stored
        // rounded to three decimals.
        assertEquals(12.972, new JSONObject(Prefs.get("wx_place", "")).getDouble("lat"), 0);
    }

    @Test public void weatherWorkerPostsTheMorningForecastAndARainWarning() throws Exception {
        clock("2026-07-15T09:00:00+05:30");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Prefs.setAlerts(true);
        Prefs.putBool("n_weather", true);
        Prefs.putBool("n_rain", true);
        Prefs.put("wx_last_day", "");
        Prefs.putLng("wx_last_rain", 0);
        Prefs.put("wx_place", new JSONObject().put("lat", 19.076).put("lon", 72.8777).put("name", "Mumbai").toString());
        // The morning forecast is for 6 to 11 on the phone's clock: a zone where it is now 8 AM.
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // The offset makes the local hour 8 for any UTC hour: at 3 UTC, (8 - 3 + 36) % 24 - 12 =
        // 5, so UTC+5 gives 8; at 20 UTC the offset is -12, again 8. Adding 36 keeps the dividend
        // positive, and results stay within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((8 - utc + 36) % 24 - 12)));
        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), WeatherWorker.class).build().doWork());

        JSONObject w = Api.getSync(Api.v1("weather?lat=19.076&lon=72.8777&name=Mumbai")), cur = w.getJSONObject("cur");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.NOTIFICATION_SERVICE);
        // The title joins icon, rounded temperature in Celsius, condition and place; 31.4 degrees
        // gives "31°C".
        assertEquals(cur.getString("icon") + " " + Math.round(cur.getDouble("temp")) + "°C · " + cur.getString("text") + " · Mumbai",
                shadowOf(nm).getNotification(7002).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        int pop = 0;
        // The rain warning must quote the highest chance among the first four hours: pops of 10,
        // 40, 70 and 30 give "70% chance of rain".
        for (int i = 0; i < 4; i++) pop = Math.max(pop, w.getJSONArray("hours").getJSONObject(i).getInt("pop"));
        Notification rain = shadowOf(nm).getNotification(7003);
        assertEquals("☔ Rain likely soon in Mumbai", rain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(rain.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(pop + "% chance of rain"));
    }

    /**
     * Builds MainActivity and switches to the Weather tab through its navigation item.
     */
    private static MainActivity weatherTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.nav_weather).performClick();
        return m;
    }

    /**
     * Only shown TextViews whose whole text equals exact count, so "°F" does not match "75°F".
     */
    private static boolean shows(Activity a, String exact) {
        return !views(a.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(exact)).isEmpty();
    }
}
