/*
 * Runs the breaking, cricket and briefing workers once at a time through WorkManager's test
 * builder under Robolectric, then checks what the shadow NotificationManager holds. Before each
 * test the preferences are reset and notification permission is granted, and the breaking and
 * cricket tests pin the clock. Each test first runs its worker with its switch off, or with
 * choices that match nothing, and expects no notification. It then checks the channel, the text
 * and the screen a tap opens. The helpers run, posted and tap are shared by all three tests.
 */
package com.briviro.news;

import static com.briviro.news.MarketsTest.clock;
import static com.briviro.news.T.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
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

/** The breaking, cricket and briefing monitors run by WorkManager's test builder against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    /**
     * Runs before every test to reset the preference keys the workers read, so state left by an
     * earlier test cannot count in a later one.
     */
    @Before public void fresh() {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Prefs.setAlerts(true);
        Prefs.setLang("en");
        Prefs.put("notified", ",");
        Prefs.putList("n_cats", new ArrayList<>());
        Prefs.put("cricket_seen", "");
        // Android 13 and later block posting notifications without this runtime permission, so
        // without the grant every posted() check could come back empty.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Runs after every test, including failed ones, and hands null to clock because two tests pin
     * it to fixed instants.
     */
    @After public void realTime() throws Exception { clock(null); }

    @Test public void breakingPostsNewStoriesOfChosenSectionsOnceAndOpensTheArticle() throws Exception {
        clock(MarketsTest.OPEN);
        // Asks the API directly so the expected title, id and section come from the same data the
        // worker reads.
        JSONArray top = Api.getSync(Api.v1("feed?cat=top&n=50")).getJSONArray("items");
        JSONObject s0 = top.getJSONObject(0);
        String cs = s0.getString("cs"), other = null;
        // Finds the first item whose section differs from item 0's; if all 50 shared one section,
        // getJSONObject would run past the end and throw.
        for (int i = 0; other == null; i++) if (!top.getJSONObject(i).getString("cs").equals(cs)) other = top.getJSONObject(i).getString("cs");
        // One below item 0's ts, so that story counts as newer than the last check.
        long since = s0.getLong("ts") - 1;

        Prefs.putBool("n_breaking", false);
        // The first run has the breaking switch off and the second has it on but chooses only the
        // other section, so neither run may post.
        run(BreakingWorker.class, since);
        Prefs.putBool("n_breaking", true);
        Prefs.putList("n_cats", Arrays.asList(other));
        run(BreakingWorker.class, since);
        assertTrue(posted().isEmpty());

        Prefs.putList("n_cats", Arrays.asList(other, cs));
        run(BreakingWorker.class, since);
        // The worker must move the last-check mark past the value run seeded.
        assertTrue(Prefs.lastBreaking() > since);
        // Seeds the same old mark again, so the story looks new once more, and still only one
        // notification may be held afterwards.
        run(BreakingWorker.class, since);
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(Notifier.BREAKING, n.getChannelId());
        assertEquals(s0.getString("title"), n.extras.getString(Notification.EXTRA_TITLE));
        // The tap goes through MainActivity, which must hand on to ArticleActivity with the
        // story's id and site base.
        tap(n);
        Intent a = started(ArticleActivity.class);
        assertEquals(s0.getLong("id"), a.getLongExtra("id", 0));
        assertEquals(Api.WWW, a.getStringExtra("base"));
    }

    @Test public void cricketPostsChosenTeamGoingLiveAndItsResultOnceAndOpensTheTab() throws Exception {
        Prefs.putList("n_teams", Arrays.asList("India"));
        Prefs.putBool("n_cricket", true);
        clock("2026-12-14T18:00:00+05:30");   // Monday: India v Australia starts at 19:00; last week's results listed
        run(CricketWorker.class, 0);
        clock("2026-12-14T19:30:00+05:30");
        Prefs.putBool("n_cricket", false);
        // The match is live at 19:30, but the cricket switch is off, so nothing may be posted.
        run(CricketWorker.class, 0);
        assertTrue(posted().isEmpty());

        Prefs.putBool("n_cricket", true);
        run(CricketWorker.class, 0);
        // A second run at the same instant must not add a notification for the same live match.
        run(CricketWorker.class, 0);
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals(Notifier.CRICKET, n.getChannelId());
        assertEquals("🏏 Live: India vs Australia, 1st T20I", n.extras.getString(Notification.EXTRA_TITLE));
        BottomNavigationView nav = tap(n).findViewById(R.id.nav);
        assertEquals(R.id.nav_cricket, nav.getSelectedItemId());

        clock("2026-12-15T02:00:00+05:30");
        run(CricketWorker.class, 0);
        String status = null;
        // Reads the match status as the API gives it at 02:00, to compare it with the result
        // notification's text.
        JSONArray ms = Api.getSync(Api.v1("cricket")).getJSONArray("matches");
        for (int i = 0; i < ms.length(); i++)
            if (ms.getJSONObject(i).getString("name").equals("India vs Australia, 1st T20I")) status = ms.getJSONObject(i).getString("status");
        // England v South Africa goes live next: not a chosen team.
        clock("2026-12-15T16:00:00+05:30");
        run(CricketWorker.class, 0);
        // Exactly one notification is held at this point, and it is the result, not the live one
        // or England v South Africa.
        assertEquals(1, posted().size());
        n = posted().get(0);
        assertEquals("🏏 Result: India vs Australia, 1st T20I", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(status, n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void briefingPostsTopHeadlinesSchedulesTheNextAndOpensTheBriefing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Cancels any scheduled "briefing" work and blocks until that is done, so the ENQUEUED
        // check below can only pass if the worker schedules the next run itself.
        WorkManager.getInstance(c).cancelUniqueWork("briefing").getResult().get();
        Prefs.putBool("n_briefing", false);
        run(BriefingWorker.class, 0);
        assertTrue(posted().isEmpty());

        Prefs.putBool("n_briefing", true);
        run(BriefingWorker.class, 0);
        JSONArray top = Api.getSync(Api.v1("briefing")).getJSONArray("top");
        Notification n = posted().get(0);
        assertEquals(Notifier.BRIEFING, n.getChannelId());
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The notification shows at most five headlines, taken in the API's order.
        assertEquals(Math.min(5, top.length()), lines.length);
        for (int i = 0; i < lines.length; i++) assertEquals(top.getJSONObject(i).getString("title"), lines[i].toString());
        List<WorkInfo> next = WorkManager.getInstance(c).getWorkInfosForUniqueWork("briefing").get();
        // The latest WorkInfo of the unique "briefing" work must be waiting to run.
        assertEquals(WorkInfo.State.ENQUEUED, next.get(next.size() - 1).getState());
        tap(n);
        started(BriefingActivity.class);
    }

    /** Runs a monitor as WorkManager would, after setting the last breaking check. */
    static void run(Class<? extends Worker> w, long lastBreaking) {
        // Only a positive value overwrites the stored mark, so the cricket and briefing tests pass
        // 0 to leave it alone.
        if (lastBreaking > 0) Prefs.setLastBreaking(lastBreaking);
        // Calls doWork directly on the test thread, so its posts are visible at once; a retry or
        // failure result fails the test here.
        assertEquals(Result.success(), TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), w).build().doWork());
    }

    static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opens the notification: its intent, as the system hands it to MainActivity. */
    static MainActivity tap(Notification n) {
        // Robolectric keeps the Intent wrapped in the PendingIntent, and setup() takes
        // MainActivity through create, start and resume with it, as a real tap would.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
    }
}
