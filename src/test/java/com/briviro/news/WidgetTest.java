/*
 * Sends the widget update broadcast for one bound widget id, then compares the resulting views
 * with the briefing fetched directly from the API. The headline click is then followed from the
 * widget into MainActivity and on to the ArticleActivity it starts, checking that the story id
 * survives both hops.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the briefing's quotes and headlines; a headline opens its article. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void updateShowsBriefingAndOpensStory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        // Id 7 is bound to the NewsWidget provider so the update has a widget to fill; the
        // broadcast names that provider and only that id.
        wm.bindAppWidgetId(7, new ComponentName(app, NewsWidget.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, NewsWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7}));
        // The widget's views may appear only after work on other threads, so the test waits for
        // them.
        T.until(() -> wm.getViewFor(7) != null);
        View w = wm.getViewFor(7);

        JSONObject br = Api.getSync(Api.v1("briefing"));
        JSONObject q = br.getJSONObject("markets").getJSONArray("items").getJSONObject(0);
        // Index 1 is the second headline, the one the widget shows in w_s2.
        JSONObject top = br.getJSONArray("top").getJSONObject(1);
        String market = ((TextView) w.findViewById(R.id.w_market)).getText().toString();
        // The market line is cut at the first space after the name's own trailing space, so for a
        // name "Nifty" priced 24500.5 only "Nifty 24,500.50" is compared and anything after it is
        // ignored.
        assertEquals(q.getString("name") + " " + Ui.inr(q.getDouble("price"), 2), market.substring(0, market.indexOf(" ", q.getString("name").length() + 1)));
        assertEquals(top.getString("title"), ((TextView) w.findViewById(R.id.w_s2)).getText().toString());

        w.findViewById(R.id.w_s2).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Set before MainActivity is built from the widget's intent, so the app takes the path for
        // a user past onboarding.
        Prefs.putBool("onboarded", true);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The article must carry the story id of the tapped headline.
        Intent art = LinksTest.started(m, ArticleActivity.class);
        assertEquals(top.getLong("id"), art.getLongExtra("id", 0));
    }
}
