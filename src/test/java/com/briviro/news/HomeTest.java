/*
 * These Robolectric tests drive MainActivity and the screens it starts through the real UI on a
 * 411x860dp screen, and read the expected values from the same API the app calls. Before each
 * test, fresh resets the app state that lives in static fields (the Prefs store, the Api HTTP
 * client, the locale and the signed-in user). The helpers wait by moving the main looper forward
 * in 20 ms steps until a condition holds, and they find and tap views by their shown text. offline
 * and pull act on the live client and the refresh listener, so a test can cut the network or
 * refresh in the middle of a run.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch, the Home tab and its feed, For you and Live, the cricket strip and rail, and the edition switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public class HomeTest {
    /** A fresh install: static state from earlier tests points at their app, so it is opened anew. */
    static void fresh(boolean onboarded) throws Exception {
        set(Prefs.class, "sp", null);
        // The store is cleared with commit rather than apply, so the empty state is written before
        // Prefs.init below reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("tr", 0).edit().clear().commit();
        Prefs.init(RuntimeEnvironment.getApplication());
        set(Api.class, "http", null);
        // Api.init runs with the client field nulled just above, so a throwing interceptor that
        // offline() added in an earlier test is not kept.
        Api.init(RuntimeEnvironment.getApplication());
        // Applied after the cleared prefs are loaded, so the locale comes from the default edition
        // and not one chosen in an earlier test.
        App.applyLocale();
        // Each test starts as a guest. The For you test depends on this to get the sign-in prompt.
        Auth.user = null;
        // Both flags let MainActivity go straight to Home. fresh(false) leaves them unset, which
        // makes MainActivity start OnboardingActivity and later show the alerts prompt.
        if (onboarded) { Prefs.putBool("onboarded", true); Prefs.setAskedAlerts(); }
    }

    /**
     * Writes a static field by reflection, private ones included. The null target means only
     * static fields can be set this way.
     */
    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** Every later request fails as without a network. */
    static void offline() throws Exception {
        Field f = Api.class.getDeclaredField("http");
        f.setAccessible(true);
        // The interceptor throws on every call, so each request fails with an IOException.
        // newBuilder keeps the rest of the current client's setup. The field must already hold a
        // client, and each call stacks one more interceptor on top of the last.
        f.set(null, ((OkHttpClient) f.get(null)).newBuilder().addInterceptor(ch -> { throw new IOException("no network"); }).build());
    }

    /** Waits as the phone would: frames are drawn and callbacks run while the clock moves on. */
    static void until(BooleanSupplier c) {
        // Each check first runs the main looper for 20 ms of simulated time, so posted callbacks
        // and delayed messages due in that window run before the condition is read.
        T.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return c.getAsBoolean(); });
    }

    static JSONObject site(String path) { return Api.getSync(Api.v1(path)); }

    /**
     * setup() takes the activity through create, start and resume before it is returned, so its
     * views are laid out and its first loads have begun.
     */
    static <A extends Activity> A open(Class<A> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

    /** The next screen started (by any context), or null. */
    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /** Opens the next started screen of class c. */
    static <A extends Activity> A next(Class<A> c) {
        // Intents of other classes are dropped as the queue drains, so a later started() or next()
        // call will not see them.
        for (Intent i; (i = started()) != null; )
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return open(c, i);
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    /**
     * A depth-first search in child order that returns the first match, which can be v itself, or
     * null.
     */
    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /** A shown text equal to s, else one holding it. */
    static TextView text(View root, String s) {
        // An exact match wins over a longer text that only contains s, so a short label is not
        // shadowed by a headline that happens to contain it. Only shown views count in both
        // passes.
        View v = find(root, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().equals(s));
        return (TextView) (v != null ? v : find(root, x -> x instanceof TextView && x.isShown() && ((TextView) x).getText().toString().contains(s)));
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Waits for a shown text and taps it (or the nearest tappable view holding it). */
    static void tap(View root, String s) {
        until(() -> text(root, s) != null);
        // The view is looked up again because until keeps only the boolean. The climb below needs
        // a clickable ancestor somewhere in the window.
        View v = text(root, s);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs one 20 ms step, so the effects of the click are processed before the caller
        // asserts.
        until(() -> true);
    }

    /**
     * The view must be a RecyclerView whose adapter is a FeedAdapter, otherwise the cast throws.
     */
    static FeedAdapter feed(View list) { return (FeedAdapter) ((RecyclerView) list).getAdapter(); }

    @Before public void setUp() throws Exception { fresh(true); }

    /**
     * Covers a first launch: onboarding, following a section, finishing onboarding, then the feed
     * and the alerts prompt on the next launch.
     */
    @Test public void freshInstallOnboardsThenShowsHome() throws Exception {
        fresh(false);
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        OnboardingActivity onb = next(OnboardingActivity.class);
        // Index 1 is the second configured section. Tapping its name must follow that section by
        // its slug.
        JSONObject sec = site("config").getJSONArray("sections").getJSONObject(1);
        tap(root(onb), sec.getString("name"));
        assertTrue(Prefs.following(sec.getString("slug")));
        tap(root(onb), onb.getString(R.string.onb_start));
        assertTrue(onb.isFinishing());
        assertTrue(Prefs.bool("onboarded", false));
        MainActivity again = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The prompt is checked only after the feed has items, so the dialog is looked for once
        // Home has loaded.
        until(() -> feed(again.findViewById(R.id.list)).items.size() > 0);
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), again.getString(R.string.alerts_prompt_title)));
    }

    @Test public void topFeedTabsHeroDiscoverPagingAndRefresh() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        JSONArray secs = site("config").getJSONArray("sections");
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Three fixed tabs come before one tab per configured section. Index 1 is For you and
        // index 2 is Live, as the later tests select them.
        until(() -> tabs.getTabCount() == 3 + secs.length());
        assertEquals(secs.getJSONObject(0).getString("name"), tabs.getTabAt(3).getText().toString());
        RecyclerView list = main.findViewById(R.id.list);
        FeedAdapter a = feed(list);
        // The feed must hold more than one item and a DiscoverView must have been bound among its
        // rows before rows are compared.
        until(() -> a.getItemCount() > 1 && find(list, v -> v instanceof DiscoverView) != null);
        // The first page holds 14 stories. Its first title must be on the first row.
        String first = site("feed?cat=top&n=14").getJSONArray("items").getJSONObject(0).getString("title");
        assertEquals(first, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Each check scrolls 3000 px, which keeps pulling in the next page until more than the
        // first 14 items are held.
        until(() -> { list.scrollBy(0, 3000); return a.items.size() > 14; });
        // Pull to refresh brings back the first page.
        pull(main);
        // A refresh replaces the list with exactly the first page of 14 and then stops the
        // spinner.
        until(() -> a.items.size() == 14 && !((SwipeRefreshLayout) main.findViewById(R.id.refresh)).isRefreshing());
        list.scrollToPosition(0);
        until(() -> text(list, main.getString(R.string.tab_markets).toUpperCase()) != null);
        // The upper-cased markets label inside the feed switches the bottom navigation to Markets.
        tap(list, main.getString(R.string.tab_markets).toUpperCase());
        assertEquals(R.id.nav_markets, ((BottomNavigationView) main.findViewById(R.id.nav)).getSelectedItemId());
    }

    @Test public void offlineShowsCachedCopyWithBanner() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        until(() -> feed(main.findViewById(R.id.list)).items.size() == 14);
        // The first screen finishes its online load and closes before the network is cut, so the
        // second screen can only show what was stored from that load.
        main.finish();
        offline();
        MainActivity again = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        TextView banner = again.findViewById(R.id.banner);
        until(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.offline), banner.getText().toString());
        // All 14 cached items are shown under the offline banner.
        assertEquals(14, feed(again.findViewById(R.id.list)).items.size());
    }

    @Test public void offlineRefreshEndsWithTheBannerAndOnlineRefreshLoadsAgain() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        FeedAdapter a = feed(main.findViewById(R.id.list));
        until(() -> a.items.size() == 14);
        // The working client is saved before offline() replaces the field, so it can be put back
        // further down.
        OkHttpClient online = Api.client();
        offline();
        SwipeRefreshLayout srl = main.findViewById(R.id.refresh);
        TextView banner = main.findViewById(R.id.banner);
        pull(main);
        until(() -> !srl.isRefreshing() && banner.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.offline), banner.getText().toString());
        // A failed refresh keeps the 14 items already shown.
        assertEquals(14, a.items.size());
        set(Api.class, "http", online);
        pull(main);
        // Once the saved client is back, the next pull succeeds and hides the banner.
        until(() -> !srl.isRefreshing() && banner.getVisibility() == View.GONE);
    }

    /** Pulls the feed down as a reader does: the spinner shows and the refresh starts. */
    static void pull(MainActivity main) throws Exception {
        SwipeRefreshLayout srl = main.findViewById(R.id.refresh);
        // setRefreshing(true) shows the spinner but does not call the listener. The listener is
        // read from the private mListener field and called directly, as a real pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    }

    @Test public void forYouAsksGuestToSignInAndLiveListsLiveStories() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        TabLayout tabs = main.findViewById(R.id.tabs);
        View list = main.findViewById(R.id.list);
        tabs.getTabAt(1).select();
        // As a guest, the For you tab shows a sign-in prompt. Its button carries the retry label
        // and starts AuthActivity.
        until(() -> text(list, main.getString(R.string.foryou_signin)) != null);
        tap(list, main.getString(R.string.retry));
        next(AuthActivity.class);
        tabs.getTabAt(2).select();
        int live = site("live").getJSONArray("items").length();
        // The Live tab shows exactly as many stories as the live endpoint returns, and each one is
        // flagged live.
        until(() -> feed(list).items.size() == live);
        for (Story s : feed(list).items) assertTrue(s.live);
    }

    @Test public void forYouPagesThroughEveryStoryOfTheFollowedSectionsOnce() throws Exception {
        AccountTest.signUp();
        JSONArray secs = site("config").getJSONArray("sections");
        int[] sent = {0};
        // Follows every section under the key format topic:<slug>. Only successful replies are
        // counted, so the wait below ends only when each follow has been acknowledged.
        for (int i = 0; i < secs.length(); i++)
            Api.send("POST", Api.base() + "/api/user/follows", new JSONObject().put("key", "topic:" + secs.getJSONObject(i).getString("slug")),
                    new Api.Cb() { public void ok(JSONObject d, boolean c) { sent[0]++; } public void err(String m) {} });
        until(() -> sent[0] == secs.length());
        // With every section followed, For you is expected to page through exactly the stories of
        // the top feed fetched with n=50.
        int all = site("feed?cat=top&n=50").getJSONArray("items").length();
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.list);
        FeedAdapter a = feed(list);
        until(() -> { list.scrollBy(0, 3000); return a.items.size() >= all; });
        // One more scroll and idle after the target count is reached, so a surplus page would load
        // now and show up as extra items or duplicates.
        until(() -> { list.scrollBy(0, 3000); return true; });
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (Story x : a.items) ids.add(x.id);
        // The id set and the list must both equal the expected count, which means no story is
        // repeated and none is left out.
        assertEquals(all, ids.size());
        assertEquals(all, a.items.size());
    }

    @Test public void cricketStripAndShortcutRailOpenTheirScreens() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ViewGroup scores = main.findViewById(R.id.scores);
        // The score strip fills with match views and its wrapper is shown. Tapping the first match
        // starts CricketMatchActivity with an id extra.
        until(() -> scores.getChildCount() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.scores_wrap).getVisibility());
        scores.getChildAt(0).performClick();
        assertNotNull(next(CricketMatchActivity.class).getIntent().getStringExtra("id"));
        ViewGroup rail = main.findViewById(R.id.rail);
        // The eight rail shortcuts in order. The null slot is the one that switches Home to the
        // Live tab (index 2) instead of starting a screen.
        Class<?>[] to = {StoriesActivity.class, BriefingActivity.class, null, QuizActivity.class, AudioActivity.class,
                CompareActivity.class, PortfolioActivity.class, WatchlistActivity.class};
        for (int i = 0; i < to.length; i++) {
            rail.getChildAt(i).performClick();
            // Reading the next started intent also drains it, so each check sees only the screen
            // started by its own tap.
            Intent it = started();
            if (to[i] == null) assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
            else assertEquals(to[i].getName(), it.getComponent().getClassName());
        }
    }

    @Test public void editionSwitchShowsHindiStories() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.lang).performClick();
        assertEquals("hi", Prefs.lang());
        MainActivity hi = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        FeedAdapter a = feed(hi.findViewById(R.id.list));
        until(() -> a.items.size() > 0);
        // The first Hindi story's title holds at least one character from the Devanagari block,
        // and its base is the Hindi host.
        assertTrue(a.items.get(0).title.matches(".*[\\u0900-\\u097F].*"));
        assertEquals(Api.HI, a.items.get(0).base);
        // After the switch, the edition button no longer shows the Hindi label.
        assertFalse(((TextView) hi.findViewById(R.id.lang)).getText().toString().contains("हिं"));
        Prefs.setLang("en");
    }
}
