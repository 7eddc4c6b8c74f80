/*
 * Checks that site URLs, article extras, the login scheme and launcher shortcuts all reach
 * MainActivity, and that MainActivity then starts ArticleActivity or selects a bottom-navigation
 * tab. Each case builds its own MainActivity and reads the intents it starts through the
 * Robolectric shadow. started skips any intent of another class that came first. The shortcut
 * cases are taken from the R.xml.shortcuts resource itself, so every extra declared there is
 * exercised.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Site links and app shortcuts reach MainActivity and open the article or tab they name. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Both flags are set so MainActivity opens its content; HomeTest shows that without them it
     * starts onboarding first.
     */
    @Before public void onboarded() { Prefs.putBool("onboarded", true); Prefs.setAskedAlerts(); }

    @Test public void siteLinksOpenArticleOrTab() {
        for (String host : new String[]{"www.news-site.example", "hindi.news-site.example"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/india/some-story-4242/"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Resolving a browsable VIEW intent checks the manifest's intent filters. MainActivity
            // must be the first match for both hosts.
            List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
            assertEquals(MainActivity.class.getName(), r.get(0).activityInfo.name);
            MainActivity m = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            Intent art = started(m, ArticleActivity.class);
            assertEquals(4242, art.getLongExtra("id", 0));
            assertEquals(host.startsWith("hindi") ? Api.HI : Api.WWW, art.getStringExtra("base"));
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A section path delivered to an already running MainActivity selects the cricket tab
        // instead of opening an article.
        m.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news-site.example/cricket/")));
        assertEquals(R.id.nav_cricket, ((BottomNavigationView) m.findViewById(R.id.nav)).getSelectedItemId());
        // An article id from a notification or widget opens on the site's own hosts only, whatever base another app adds.
        for (String base : new String[]{Api.HI, "https://elsewhere.example"}) {
            MainActivity n = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_id", 4242L).putExtra("open_base", base)).setup().get();
            // Api.HI is kept as given. Any other base, such as a foreign host, is replaced by
            // Api.base().
            assertEquals(base.equals(Api.HI) ? Api.HI : Api.base(), started(n, ArticleActivity.class).getStringExtra("base"));
        }
        Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("briviro://login?code=x"));
        // MATCH_DEFAULT_ONLY means the login scheme must resolve through a filter that also
        // carries the DEFAULT category.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(login, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test public void everyShortcutOpensItsTab() throws Exception {
        XmlResourceParser x = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        int n = 0;
        // Walks every XML event and acts only on start tags named extra. The extra's name and
        // value are read from the android namespace.
        for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e != XmlPullParser.START_TAG || !"extra".equals(x.getName())) continue;
            String tab = x.getAttributeValue(ns, "value");
            n++;
            MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                    .putExtra(x.getAttributeValue(ns, "name"), tab)).setup().get();
            int sel = ((BottomNavigationView) m.findViewById(R.id.nav)).getSelectedItemId();
            // briefing opens BriefingActivity. Any other value must equal the selected nav item's
            // resource entry name with its first four characters removed, so nav_markets must
            // match markets.
            if (tab.equals("briefing")) assertNotNull(started(m, BriefingActivity.class));
            else assertEquals(tab, m.getResources().getResourceEntryName(sel).substring(4));
        }
        // Exactly four shortcut extras are expected to be checked.
        assertEquals(4, n);
    }

    /** The next started Activity of the given class; others started first (a permission request) are skipped. */
    static Intent started(Activity a, Class<?> c) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(c.getSimpleName() + " not started");
    }
}
