/*
 * Shows a screen of live stories with a header of trending topic chips. Two independent requests
 * run on create: one fills the adapter's list, and the other builds the header view and hands it
 * to the adapter, so a failed topics request leaves the list without a header. Tapping a story
 * opens the article, and tapping a chip opens the feed for that topic.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsActivity extends ScreenActivity {
    private FeedAdapter adapter;
    private LinearLayout head;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_events), false);

        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // A story with an empty base is opened against the default Api base.
        adapter = new FeedAdapter(st -> ArticleActivity.start(this, st, st.base.isEmpty() ? Api.base() : st.base));
        rv.setAdapter(adapter);
        host.addView(rv);

        head = Ui.col(this);
        // Shows the loading placeholder until the live request answers.
        adapter.setSkeleton();
        Api.get(Api.v1("live"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean stale) {
                List<Story> all = new ArrayList<>();
                JSONArray a = d.optJSONArray("items");
                for (int i = 0; a != null && i < a.length(); i++) all.add(Story.from(a.optJSONObject(i)));
                adapter.setItems(all, false);
                // An empty or missing items array leaves the list empty and shows the no-events
                // message instead; an error shows the server's message with no retry action.
                if (all.isEmpty()) adapter.setFooterMessage(getString(R.string.events_none), null);
            }
            @Override public void err(String m) { adapter.setFooterMessage(m, null); }
        });

        Api.get(Api.v1("topics"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean stale) {
                JSONArray a = d.optJSONArray("trending");
                // head is created once and emptied here, so if this callback runs again the header
                // is rebuilt instead of repeated.
                head.removeAllViews();
                head.addView(Ui.tv(EventsActivity.this, getString(R.string.menu_topics), 18, true, Ui.text(EventsActivity.this)),
                        Ui.lp(EventsActivity.this, WRAP_CONTENT, WRAP_CONTENT, 16, 14, 16, 8));
                android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(EventsActivity.this);
                hs.setHorizontalScrollBarEnabled(false);
                LinearLayout chips = Ui.row(EventsActivity.this);
                chips.setPadding(Ui.dp(EventsActivity.this, 12), 0, Ui.dp(EventsActivity.this, 12), 0);
                hs.addView(chips);
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject t = a.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (t == null) continue;
                    Chip c = new Chip(EventsActivity.this);
                    c.setText("#" + t.optString("name"));
                    // The chip opens the topic feed by slug, with the topic name as its title.
                    c.setOnClickListener(v -> FeedActivity.topic(EventsActivity.this, t.optString("slug"), t.optString("name")));
                    chips.addView(c, Ui.lp(EventsActivity.this, WRAP_CONTENT, WRAP_CONTENT, 4, 0, 4, 0));
                }
                head.addView(hs);
                head.addView(Ui.tv(EventsActivity.this, getString(R.string.sec_live), 18, true, Ui.text(EventsActivity.this)),
                        Ui.lp(EventsActivity.this, WRAP_CONTENT, WRAP_CONTENT, 16, 16, 16, 0));
                // The header also carries the live section title, so that title appears only once
                // the topics have loaded.
                adapter.setHeader(head);
            }
            @Override public void err(String m) {}
        });
    }
}
