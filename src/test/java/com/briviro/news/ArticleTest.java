/*
 * Exercises ArticleActivity end to end against the site the app talks to, using HomeTest's helpers
 * for launching, waiting, tapping and finding text. Local helpers open a story the way a feed
 * does, collect the row kinds from ArticleAdapter and scroll a row into view. Action-bar buttons
 * are pressed by index, and index 4 opens the tools dialog that tool() picks from. The site's
 * clock is set through a POST endpoint and reset to JSON null after every test, so time-dependent
 * content such as a live story can be pinned.
 */
package com.briviro.news;

import static com.briviro.news.HomeTest.next;
import static com.briviro.news.HomeTest.root;
import static com.briviro.news.HomeTest.site;
import static com.briviro.news.HomeTest.tap;
import static com.briviro.news.HomeTest.text;
import static com.briviro.news.HomeTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The article screen: every block kind, live updates, related stories, its tools and the offline copy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public class ArticleTest {
    @Before public void setUp() throws Exception { HomeTest.fresh(true); }
    /**
     * Posting JSONObject.NULL after every test puts the site's clock back, so a pinned time cannot
     * leak into the next test.
     */
    @After public void realClock() throws Exception { clock(JSONObject.NULL); }

    static void clock(Object at) throws Exception {
        // Posts {"at": at} as JSON to the site's /_site/clock path and closes the response without
        // reading its body.
        new OkHttpClient().newCall(new Request.Builder().url(Api.WWW + "/_site/clock").post(RequestBody.create(
                new JSONObject().put("at", at).toString(), MediaType.parse("application/json"))).build()).execute().close();
    }

    /** Opens a story the way a feed does, with its preview. */
    static ArticleActivity open(JSONObject art) {
        // A throwaway plain Activity serves as the launching context. The preview is built by
        // Story.from from the same JSON.
        ArticleActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), Story.from(art), Api.base());
        ArticleActivity a = next(ArticleActivity.class);
        // A kind-13 row is taken as the sign that the full article has loaded, so open() returns
        // only once such a row exists.
        until(() -> rows(a).contains(13));
        return a;
    }

    static Set<Integer> rows(ArticleActivity a) {
        Set<Integer> s = new HashSet<>();
        // Only the distinct kind codes r.t are collected, so the set shows which kinds appear, not
        // how many rows each has.
        for (ArticleAdapter.Row r : ((ArticleAdapter) list(a).getAdapter()).rows) s.add(r.t);
        return s;
    }

    static RecyclerView list(ArticleActivity a) { return a.findViewById(R.id.list); }

    /** Scrolls until the row shows and returns its view. */
    static View row(ArticleActivity a, int pos) {
        list(a).scrollToPosition(pos);
        // The view holder exists only after RecyclerView lays the row out following the scroll,
        // hence the wait.
        until(() -> list(a).findViewHolderForAdapterPosition(pos) != null);
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Children of fab_bar are addressed by position. In these tests 2 saves, 3 shares and 4 opens
     * the tools dialog.
     */
    static void fab(ArticleActivity a, int i) { ((ViewGroup) a.findViewById(R.id.fab_bar)).getChildAt(i).performClick(); }

    static void tool(ArticleActivity a, int label) {
        fab(a, 4);
        // Taps the entry in the most recent dialog whose text matches the label's string.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(label));
    }

    @Test public void showsEveryBlockKindAndRelatedOpensAnother() throws Exception {
        JSONObject art = site("article?id=102");
        ArticleActivity a = open(art);
        // Kinds 9 and 14 are not required here. Kind 9 is checked in the live-story test.
        for (int t : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16}) assertTrue("kind " + t, rows(a).contains(t));
        assertTrue(text(row(a, 0), art.getString("title")) != null);
        int n = list(a).getAdapter().getItemCount();
        // Every kind-16 row must be a ViewGroup that holds an EngageView.
        for (int i = 0; i < n; i++) if (((ArticleAdapter) list(a).getAdapter()).rows.get(i).t == 16)
            assertTrue(row(a, i) instanceof ViewGroup && HomeTest.find(row(a, i), v -> v instanceof EngageView) != null);
        // The last row is treated as a related-story card. Clicking it must open the last entry of
        // the related array.
        row(a, n - 1).findViewById(R.id.card).performClick();
        ArticleActivity rel = next(ArticleActivity.class);
        JSONObject r = art.getJSONArray("related").getJSONObject(art.getJSONArray("related").length() - 1);
        assertEquals(r.getLong("id"), rel.getIntent().getLongExtra("id", 0));
        until(() -> text(root(rel), r.optString("title")) != null);
    }

    @Test public void liveStoryShowsItsUpdatesAndNoVotes() throws Exception {
        // Sets the site clock to 06:30 today in the Asia/Kolkata zone, sent as an offset
        // timestamp, before story 101 is opened.
        clock(ZonedDateTime.now(ZoneId.of("Asia/Kolkata")).withHour(6).withMinute(30).toOffsetDateTime().toString());
        ArticleActivity a = open(site("article?id=101"));
        assertTrue(rows(a).contains(9));
        // Kind 16 is the row holding the EngageView, so its absence means a live story shows no
        // votes.
        assertFalse(rows(a).contains(16));
        assertTrue(text(row(a, 0), a.getString(R.string.live_now).toUpperCase()) != null);
    }

    @Test public void toolsSaveShareResizeDownloadAndOpenOnWeb() throws Exception {
        JSONObject art = site("article?id=102");
        ArticleActivity a = open(art);
        fab(a, 2);
        assertTrue(Prefs.isSaved(102));
        fab(a, 3);
        // The share goes through a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        Intent share = HomeTest.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(art.getString("url") + "?utm_source=android_app"));
        String para = art.getJSONArray("blocks").getJSONObject(0).getString("x");
        float before = text(row(a, 2), para).getTextSize();
        tool(a, R.string.text_size);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry of the text-size list. The paragraph must grow 1.2 times within
        // half a pixel, so 16 px should become about 19.2 px.
        d.getListView().performItemClick(null, 2, 2);
        TextView p = text(row(a, 2), para);
        assertEquals(before * 1.2f, p.getTextSize(), 0.5f);
        tool(a, R.string.download);
        assertTrue(Prefs.isDownloaded(102));
        // A download is stored as dl_<id>.json in the app's files dir.
        assertTrue(new File(a.getFilesDir(), "dl_102.json").exists());
        tool(a, R.string.open_web);
        Intent web = HomeTest.started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(art.getString("url"), web.getDataString());
        fab(a, 4);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.more_from, art.getString("author")));
        FeedActivity f = next(FeedActivity.class);
        // The expected item count comes straight from the site's author feed and is compared with
        // the feed screen's list.
        int n = site("feed?author=" + art.getString("authorSlug")).getJSONArray("items").length();
        until(() -> ReadingTest.list(f) != null && HomeTest.feed(ReadingTest.list(f)).items.size() == n);
    }

    @Test public void offlineFallsBackToTheDownloadedCopyElseOffersTheWeb() throws Exception {
        JSONObject art = site("article?id=103");
        ArticleActivity a = open(art);
        tool(a, R.string.download);
        a.finish();
        // Clearing the API cache and going offline leaves the downloaded file as the only source
        // for story 103.
        Api.clearCache();
        HomeTest.offline();
        ArticleActivity back = open(art);
        assertTrue(text(row(back, 0), art.getString("title")) != null);
        // Story 104 was never downloaded, so it fails to load and offers the web instead. That
        // action opens Api.base().
        ArticleActivity.startId(Robolectric.buildActivity(Activity.class).setup().get(), 104, Api.base());
        ArticleActivity none = next(ArticleActivity.class);
        until(() -> text(root(none), none.getString(R.string.failed)) != null);
        tap(root(none), none.getString(R.string.open_web));
        assertEquals(Api.base(), HomeTest.started().getDataString());
    }
}
