/*
 * Shows one of three stored story lists (saved, downloads or history), picked with a tab strip,
 * and shows a centred message when the picked list is empty. The starting tab comes from the "tab"
 * intent extra. Selecting a tab or resuming the screen calls refresh, which reloads the list from
 * Prefs using the shared tab field.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

/** Saved / Downloads / History with a switcher. */
public class SavedActivity extends ScreenActivity {

    /**
     * Index of the shown tab: 0 is saved, 1 is downloads, and any other value is history, as
     * refresh maps it.
     */
    private int tab;
    private FeedAdapter adapter;
    private TextView empty;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.saved_stories), false);
        tab = getIntent().getIntExtra("tab", 0);

        tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setText(R.string.tab_saved));
        tabs.addTab(tabs.newTab().setText(R.string.tab_downloads));
        tabs.addTab(tabs.newTab().setText(R.string.tab_history));
        // insert the tabs into the host's parent at position 1
        ((LinearLayout) host.getParent()).addView(tabs, 1,
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Stories with an empty base open against Api.base() instead.
        adapter = new FeedAdapter(story ->
                ArticleActivity.start(this, story, story.base.isEmpty() ? Api.base() : story.base));
        list.setAdapter(adapter);
        host.addView(list);

        empty = Ui.tv(this, "", 15, false, Ui.muted(this));
        empty.setGravity(android.view.Gravity.CENTER);
        empty.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);
        host.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, android.view.Gravity.CENTER));

        // The tab is selected before the listener is attached, so this selection does not call
        // refresh; the first load comes from onResume. An out-of-range extra makes getTabAt return
        // null, so nothing is selected here.
        TabLayout.Tab first = tabs.getTabAt(tab);
        if (first != null) first.select();
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab t) { tab = t.getPosition(); refresh(); }
            @Override public void onTabUnselected(TabLayout.Tab t) { }
            @Override public void onTabReselected(TabLayout.Tab t) { }
        });
    }

    @Override
    protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        List<Story> s = tab == 0 ? Prefs.saved()
                : (tab == 1 ? Prefs.downloads() : Prefs.history());
        adapter.setItems(s, false);
        empty.setText(tab == 0 ? R.string.no_saved
                : (tab == 1 ? R.string.downloads_empty : R.string.history_empty));
        // GONE rather than INVISIBLE, so the hidden message takes no space over the list.
        empty.setVisibility(s.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
