/*
 * Robolectric tests that start every activity listed in the package manifest and drive
 * MainActivity's bottom navigation. Before each test, the onboarding flag and the asked-alerts
 * mark are stored through Prefs, so every launch starts from that stored state. The tab test then
 * checks which fragment is visible and how the back button moves between tabs.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every Activity of the manifest opens, and MainActivity shows each of its five tabs. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Runs before each test and sets the stored onboarding flag and the asked-alerts mark through
     * Prefs.
     */
    @Before public void onboarded() { Prefs.putBool("onboarded", true); Prefs.setAskedAlerts(); }

    @Test public void everyManifestActivityOpens() throws Exception {
        ActivityInfo[] acts = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.briviro.news", PackageManager.GET_ACTIVITIES).activities;
        // The count is pinned at 26. Adding or removing a manifest activity fails this test until
        // the number here is changed.
        assertEquals(26, acts.length);
        for (ActivityInfo ai : acts) {
            // Each entry's class name is loaded by reflection, and setup() drives it through
            // create, start and resume. A launch that throws fails the test.
            Activity a = Robolectric.buildActivity(Class.forName(ai.name).asSubclass(Activity.class)).setup().get();
            ViewGroup content = a.findViewById(android.R.id.content);
            // The activity name is the failure message. A content root with no children counts as
            // an empty screen.
            assertTrue(ai.name, content.getChildCount() > 0);
        }
    }

    @Test public void mainShowsEachTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = m.findViewById(R.id.nav);
        int[] ids = {R.id.nav_markets, R.id.nav_cricket, R.id.nav_weather, R.id.nav_more, R.id.nav_home};
        Class<?>[] tabs = {MarketsFragment.class, CricketFragment.class, WeatherFragment.class, MoreFragment.class, HomeFragment.class};
        for (int i = 0; i < ids.length; i++) {
            // Tabs are clicked in this order so that home comes last. The ids array and the tabs
            // array must stay in step, index by index.
            m.findViewById(ids[i]).performClick();
            T.until(() -> true);
            assertEquals(ids[i], nav.getSelectedItemId());
            Fragment shown = null;
            // Exactly one fragment may be unhidden. A second one trips the null check, and if none
            // is unhidden, shown.getClass() below throws.
            for (Fragment f : m.getSupportFragmentManager().getFragments()) if (!f.isHidden()) { assertEquals(null, shown); shown = f; }
            assertEquals(tabs[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
        // From the weather tab, the first back press returns to home, and a back press on home
        // finishes the activity.
        m.findViewById(R.id.nav_weather).performClick();
        m.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        m.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(m.isFinishing());
    }
}
