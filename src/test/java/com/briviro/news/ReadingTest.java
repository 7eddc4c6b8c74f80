/*
 * Robolectric tests that follow a reader through search, the stories rail, section, topic and
 * timeline feeds, events, the library tabs and the quiz, on a fixed 411 × 860 dp screen. Most
 * helpers come from HomeTest: open builds an activity, next gets the activity a tap has just
 * started, site reads the API and until waits. setUp calls HomeTest.fresh(true) before each test.
 * T.reply rewrites a given API response, which lets tests hold back or empty the briefing and quiz
 * data.
 */
package com.briviro.news;

import static com.briviro.news.HomeTest.feed;
import static com.briviro.news.HomeTest.find;
import static com.briviro.news.HomeTest.fresh;
import static com.briviro.news.HomeTest.next;
import static com.briviro.news.HomeTest.open;
import static com.briviro.news.HomeTest.root;
import static com.briviro.news.HomeTest.site;
import static com.briviro.news.HomeTest.started;
import static com.briviro.news.HomeTest.tap;
import static com.briviro.news.HomeTest.text;
import static com.briviro.news.HomeTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search, stories, briefing and audio, feeds with follow, Sections and Events, the library, and the quiz. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public class ReadingTest {
    @Before public void setUp() throws Exception { fresh(true); }

    /**
     * Only the first RecyclerView found is returned, so each screen is treated as having one list.
     */
    static RecyclerView list(android.app.Activity a) { return (RecyclerView) find(root(a), v -> v instanceof RecyclerView); }

    static Toolbar bar(android.app.Activity a) { return (Toolbar) find(root(a), v -> v instanceof Toolbar); }

    /**
     * The event lands at (300, 100) in the view's own pixels, with down time and event time both
     * set to now.
     */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 300, 100, 0));
    }

    @Test public void searchFromAPopularChipOpensAResult() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.findViewById(R.id.search).performClick();
        SearchActivity s = next(SearchActivity.class);
        JSONArray items = site("search?q=Cricket").getJSONArray("items");
        tap(root(s), "Cricket");
        RecyclerView rv = list(s);
        // The test waits until the adapter holds as many items as the API returned for the same
        // query and a row is laid out, so the first row can be clicked.
        until(() -> feed(rv).items.size() == items.length() && rv.getChildCount() > 0);
        assertEquals(items.getJSONObject(0).getString("title"), feed(rv).items.get(0).title);
        // The chip's query must become the first entry of the recent searches.
        assertEquals("Cricket", Prefs.recent().get(0));
        rv.getChildAt(0).findViewById(R.id.card).performClick();
        assertEquals(items.getJSONObject(0).getLong("id"), next(ArticleActivity.class).getIntent().getLongExtra("id", 0));
        ((EditText) find(root(s), v -> v instanceof EditText)).setText("qqzz");
        // A query with no matches must bring up the empty-results text.
        until(() -> text(root(s), s.getString(R.string.no_results)) != null);
    }

    @Test public void storiesBriefingAndAudioOpenFromTheRail() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ViewGroup rail = main.findViewById(R.id.rail);
        JSONArray top = site("briefing").getJSONArray("top");
        rail.getChildAt(0).performClick();
        // Held while the stories load, as a reader may, so the story timer does not move on by itself.
        java.util.concurrent.CountDownLatch down = new java.util.concurrent.CountDownLatch(1);
        T.reply("/briefing", b -> { down.await(); return b; });
        StoriesActivity st = open(StoriesActivity.class, HomeTest.started());
        View touch = ((ViewGroup) ((ViewGroup) st.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The press lands before the latch opens, so the first story is already held when it
        // appears.
        touch(touch, MotionEvent.ACTION_DOWN);
        down.countDown();
        T.until(() -> text(root(st), top.optJSONObject(0).optString("title")) != null);
        // Releasing on the right of the screen moves on to the next story.
        touch(touch, MotionEvent.ACTION_UP);
        assertNotNull(text(root(st), top.getJSONObject(1).getString("title")));
        // A second press holds the second story, so "Read full story" must open that one, as the
        // id check confirms.
        touch(touch, MotionEvent.ACTION_DOWN);
        text(root(st), "Read full story").performClick();
        assertEquals(top.getJSONObject(1).getLong("id"), next(ArticleActivity.class).getIntent().getLongExtra("id", 0));
        // Rail children 1 and 4 are expected to open the briefing and audio screens. The briefing
        // numbers the top stories from 1, and audio lists the first title of the 14-item top feed.
        rail.getChildAt(1).performClick();
        BriefingActivity b = next(BriefingActivity.class);
        until(() -> text(root(b), "1. " + top.optJSONObject(0).optString("title")) != null);
        rail.getChildAt(4).performClick();
        AudioActivity au = next(AudioActivity.class);
        String first = site("feed?cat=top&n=14").getJSONArray("items").getJSONObject(0).getString("title");
        until(() -> text(root(au), "1. " + first) != null);
    }

    @Test public void sectionTopicTimelineFeedsFollowAndEvents() throws Exception {
        SectionsActivity s = open(SectionsActivity.class, new Intent());
        // The config's third section is used, and its feed must match the API's first page of 14.
        JSONObject sec = site("config").getJSONArray("sections").getJSONObject(2);
        String slug = sec.getString("slug");
        tap(root(s), sec.getString("name"));
        FeedActivity f = next(FeedActivity.class);
        JSONArray items = site("feed?cat=" + slug + "&n=14").getJSONArray("items");
        until(() -> feed(list(f)).items.size() == items.length());
        assertEquals(items.getJSONObject(0).getString("title"), feed(list(f)).items.get(0).title);
        // Menu item 1 toggles following, and its title must change to the following label.
        bar(f).getMenu().performIdentifierAction(1, 0);
        assertTrue(Prefs.following(slug));
        assertEquals(f.getString(R.string.following), bar(f).getMenu().findItem(1).getTitle().toString());
        JSONObject topic = site("topics").getJSONArray("trending").getJSONObject(0);
        tap(root(s), "#" + topic.getString("name"));
        FeedActivity tf = next(FeedActivity.class);
        int n = site("feed?tag=" + topic.getString("slug") + "&n=30").getJSONArray("items").length();
        // A topic feed shows at most one page of 14, so a topic with 30 stories fills 14 rows.
        // Menu item 2 then opens the timeline, which must hold all n stories.
        until(() -> feed(list(tf)).items.size() == Math.min(n, 14));
        bar(tf).getMenu().performIdentifierAction(2, 0);
        FeedActivity tl = next(FeedActivity.class);
        until(() -> feed(list(tl)).items.size() == n);
        List<Story> l = feed(list(tl)).items;
        // The timeline runs oldest first, so no timestamp may be smaller than the one before it.
        for (int i = 1; i < n; i++) assertTrue(l.get(i - 1).ts <= l.get(i).ts);
        EventsActivity e = open(EventsActivity.class, new Intent());
        int live = site("live").getJSONArray("items").length();
        // Events must list every live item and also show the trending topic's tag.
        until(() -> feed(list(e)).items.size() == live && text(root(e), "#" + topic.optString("name")) != null);
    }

    @Test public void savedDownloadsAndHistoryListWhatWasRead() throws Exception {
        // Story 105 is opened and passed to ArticleTest.fab with 2. The library is then expected
        // to show the story on its first and third tabs and the downloads-empty text on the
        // second.
        JSONObject art = site("article?id=105");
        ArticleTest.fab(ArticleTest.open(art), 2);
        MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ((BottomNavigationView) main.findViewById(R.id.nav)).setSelectedItemId(R.id.nav_more);
        tap(root(main), main.getString(R.string.saved_stories));
        SavedActivity s = next(SavedActivity.class);
        until(() -> text(root(s), art.optString("title")) != null);
        TabLayout tabs = (TabLayout) find(root(s), v -> v instanceof TabLayout);
        tabs.getTabAt(1).select();
        until(() -> text(root(s), s.getString(R.string.downloads_empty)) != null);
        tabs.getTabAt(2).select();
        until(() -> text(root(s), art.optString("title")) != null);
        list(s).getChildAt(0).findViewById(R.id.card).performClick();
        // Opening a story from the library list must carry the current API base in the "base"
        // extra.
        assertEquals(Api.base(), next(ArticleActivity.class).getIntent().getStringExtra("base"));
    }

    @Test public void quizScoresEachRightAnswer() throws Exception {
        JSONArray qs = Api.getSync(Api.base() + "/api/quiz").getJSONArray("questions");
        QuizActivity q = open(QuizActivity.class, new Intent());
        // Each question is answered by tapping option (answer + k) % options, where k is 1 for the
        // first question and 0 otherwise. With answer 3 of 4 options, the first question taps
        // option 0.
        for (int i = 0; i < qs.length(); i++) {
            JSONObject o = qs.getJSONObject(i);
            JSONArray opts = o.getJSONArray("options");
            // The first question is answered wrongly, the rest rightly.
            tap(root(q), opts.getString((o.getInt("answer") + (i == 0 ? 1 : 0)) % opts.length()));
            // Every question but the last moves on with the open button, and the last finishes
            // with done.
            tap(root(q), q.getString(i == qs.length() - 1 ? R.string.done : R.string.open));
        }
        // One wrong answer among n questions gives (n − 1) / n, for example 4 / 5.
        assertNotNull(text(root(q), (qs.length() - 1) + " / " + qs.length()));
        // A day without questions ends at once at 0 / 0, and that score can be shared too.
        T.reply("/api/quiz", b -> { JSONObject j = new JSONObject(b); j.remove("questions"); return j.toString(); });
        QuizActivity none = open(QuizActivity.class, new Intent());
        tap(root(none), none.getString(R.string.share));
        // Sharing starts a chooser whose wrapped intent carries the score text.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I scored 0/0 "));
    }

    @Test public void storiesReadFullStaysSafeWhenTheFreshFeedComesBackEmpty() throws Exception {
        StoriesActivity st = open(StoriesActivity.class, new Intent());
        // T.field reads the private list so the test knows the first opening has loaded stories
        // before the second one starts.
        until(() -> !((List<?>) T.field(st, "list")).isEmpty());
        // The next opening shows the cached feed, then gets an empty one.
        T.reply("/briefing", b -> new JSONObject(b).put("top", new JSONArray()).toString());
        StoriesActivity again = open(StoriesActivity.class, new Intent());
        // A current index of 0 or more with an empty list is the state in which "Read full story"
        // has no story to open, and the tap must start nothing.
        until(() -> (int) T.field(again, "cur") >= 0 && ((List<?>) T.field(again, "list")).isEmpty());
        T.views(root(again), v -> v instanceof android.widget.TextView && "Read full story".equals(((android.widget.TextView) v).getText().toString()))
                .get(0).performClick();
        assertEquals(null, started());
    }
}
