/*
 * Shows a paged list of stories for one category, tag or author, opened through the static
 * launchers that put the filter, title and sort flag into the intent. onCreate reads those extras,
 * adds a follow item for categories or a timeline item for tags, and loads the first page.
 * Scrolling near the end calls load for the next page. load builds the query from the filter and
 * the cursor returned by the last reply, and the busy and done flags gate further calls while a
 * page is pending and after the last page. In timeline mode a single page is fetched and shown
 * oldest first.
 */
package com.briviro.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedActivity extends ScreenActivity {
    /**
     * Only one of cat, tag and author is expected; load prefers author, then tag, then cat. cursor
     * is the server's next-page token, null before the first page and after the last.
     */
    private String cat, tag, author, cursor;
    /**
     * asc marks timeline mode; busy is set while a page request is pending, and done is set once
     * the server returns no next token.
     */
    private boolean asc, busy, done;
    private FeedAdapter adapter;
    private final List<Story> all = new ArrayList<>();

    static void section(Context c, String slug, String name) {
        c.startActivity(new Intent(c, FeedActivity.class).putExtra("cat", slug).putExtra("title", name));
    }
    /**
     * Timeline mode reuses the tag filter with asc set and the timeline label appended to the
     * title.
     */
    static void timeline(Context c, String tag, String name) {
        c.startActivity(new Intent(c, FeedActivity.class)
                .putExtra("tag", tag).putExtra("title", name + " \u00b7 " + c.getString(R.string.menu_timeline))
                .putExtra("asc", true));
    }
    static void author(Context c, String slug, String name) {
        c.startActivity(new Intent(c, FeedActivity.class).putExtra("author", slug).putExtra("title", name));
    }
    static void topic(Context c, String slug, String name) {
        c.startActivity(new Intent(c, FeedActivity.class).putExtra("tag", slug).putExtra("title", name));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        asc = getIntent().getBooleanExtra("asc", false);
        cat = getIntent().getStringExtra("cat");
        tag = getIntent().getStringExtra("tag");
        author = getIntent().getStringExtra("author");
        screen(getIntent().getStringExtra("title"), false);

        if (cat != null) {
            MenuItem fol = tb.getMenu().add(0, 1, 0, Prefs.following(cat) ? R.string.following : R.string.follow);
            fol.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The listener does not check which item was tapped, so it relies on only one menu
            // item existing; the launchers never set cat together with tag.
            tb.setOnMenuItemClickListener(mi -> {
                boolean now = Prefs.toggleFollow(cat);
                fol.setTitle(now ? R.string.following : R.string.follow);
                // Following turns alerts on when they are off and sets the last-breaking time to
                // now; unfollowing leaves them as they are.
                if (now && !Prefs.alerts()) { Prefs.setAlerts(true); Prefs.setLastBreaking(System.currentTimeMillis()); }
                Scheduler.sync(this);
                // For signed-in users the follow is mirrored on the server under the key
                // topic:<cat>. Results and failures are ignored, so the local state stays as
                // toggled.
                if (Auth.in()) try {
                    if (now) Api.send("POST", Api.base() + "/api/user/follows",
                            new JSONObject().put("key","topic:"+cat), new Api.Cb(){public void ok(JSONObject d,boolean st){} public void err(String m){}});
                    else Api.send("DELETE", Api.base() + "/api/user/follows?key="+Api.enc("topic:"+cat), null,
                            new Api.Cb(){public void ok(JSONObject d,boolean st){} public void err(String m){}});
                } catch (Exception ignored) {}
                Toast.makeText(this, now ? R.string.following : R.string.follow, Toast.LENGTH_SHORT).show();
                return true;
            });
        }
        // In timeline mode the timeline item is not offered again.
        if (tag != null && !asc) {
            tb.getMenu().add(0, 2, 0, R.string.menu_timeline).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            tb.setOnMenuItemClickListener(mi -> { timeline(this, tag, String.valueOf(tb.getTitle())); return true; });
        }

        RecyclerView rv = new RecyclerView(this);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        adapter = new FeedAdapter(st -> ArticleActivity.start(this, st, st.base.isEmpty() ? Api.base() : st.base));
        rv.setAdapter(adapter);
        host.addView(rv);

        // Infinite scroll
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                // Loads only while scrolling down and once the last visible position is within
                // four of the end. Example: with 20 items, positions 16 to 19 trigger a load.
                if (dy > 0 && lm.findLastVisibleItemPosition() > lm.getItemCount() - 5) load();
            }
        });
        adapter.setSkeleton();
        load();
    }

    private void load() {
        // Blocks overlapping requests and any call after the last page.
        if (busy || done) return;
        busy = true;
        // Example: a tag feed for world with no cursor and asc false requests feed?tag=world&n=14;
        // timeline mode asks for 30 per page.
        String q = "feed?" + ((author != null) ? "author=" + Api.enc(author) : (tag != null) ? "tag=" + Api.enc(tag) : "cat=" + Api.enc(cat))
                + "&n=" + (asc ? 30 : 14) + (cursor != null ? "&after=" + Api.enc(cursor) : "");
        // Records whether this is the first page before a reply changes cursor.
        final boolean first = cursor == null;
        Api.get(Api.v1(q), cursor == null, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean stale) {
                JSONArray a = d.optJSONArray("items");
                // A request sent without a cursor is the first page, so each of its replies
                // (cached, then fresh) replaces everything collected so far.
                if (first) all.clear();
                for (int i = 0; a != null && i < a.length(); i++) all.add(Story.from(a.optJSONObject(i)));
                // A null or missing next gives a null cursor.
                cursor = d.isNull("next") ? null : d.optString("next", null);
                // Only a fresh reply releases busy here and may set done. A stale reply does not
                // end paging even without a next token, and it releases busy only after the list
                // is updated.
                if (!stale) { busy = false; if (cursor == null) done = true; }
                // Timeline mode sorts all stories oldest first by ts and stops paging, so at most
                // one page of up to 30 is ever shown.
                if (asc) { Collections.sort(all, (x, y) -> Long.compare(x.ts, y.ts)); cursor = null; done = true; }
                adapter.setItems(all, !asc);
                if (stale) busy = false;
            }
            @Override public void err(String m) {
                busy = false;
                // The error is shown with a retry action only when nothing has loaded; otherwise
                // it is silent, and a later scroll tries again because done is still unset.
                if (all.isEmpty()) adapter.setFooterMessage(m, FeedActivity.this::load);
            }
        });
    }
}
