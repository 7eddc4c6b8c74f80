/*
 * Shows two chip lists on a scrolling screen: sections from the config endpoint and trending
 * topics from the topics endpoint. Each list lives in its own box, so the two responses can arrive
 * in either order. Tapping a chip opens FeedActivity for that section or topic. Errors are ignored
 * and leave that box empty.
 */
package com.briviro.news;

import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class SectionsActivity extends ScreenActivity {
    private LinearLayout secBox, topBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.menu_sections), true);
        // secBox is added first, so sections sit above topics whichever response lands first.
        secBox = Ui.col(this); topBox = Ui.col(this);
        body.addView(secBox); body.addView(topBox);

        Api.get(Api.v1("config"), true, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean s) { sections(j.optJSONArray("sections")); }
            @Override
            public void err(String m) {}
        });
        Api.get(Api.v1("topics"), true, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean s) { topics(j.optJSONArray("trending")); }
            @Override
            public void err(String m) {}
        });
    }

    /**
     * Clears the box before adding the header and group, so a repeated call replaces the list
     * instead of appending a second one.
     */
    private com.google.android.material.chip.ChipGroup chips(LinearLayout box, String title) {
        box.removeAllViews();
        box.addView(SettingsUi.header(this, title));
        com.google.android.material.chip.ChipGroup g = new com.google.android.material.chip.ChipGroup(this);
        g.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        box.addView(g); return g;
    }
    private void sections(JSONArray a) {
        // A null array leaves the box empty; unlike topics(), an empty array still adds the header
        // with no chips.
        if (a == null) return;
        com.google.android.material.chip.ChipGroup g = chips(secBox, getString(R.string.menu_sections));
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.optJSONObject(i);
            com.google.android.material.chip.Chip c = new com.google.android.material.chip.Chip(this);
            c.setText(s.optString("name"));
            c.setOnClickListener(v -> FeedActivity.section(this, s.optString("slug"), s.optString("name")));
            g.addView(c);
        }
    }
    private void topics(JSONArray a) {
        if (a == null || a.length() == 0) return;
        com.google.android.material.chip.ChipGroup g = chips(topBox, getString(R.string.menu_topics));
        for (int i = 0; i < a.length(); i++) {
            // Entries are either plain slug strings or objects with slug/name (or short s/n keys).
            JSONObject t = a.optJSONObject(i);
            // Example: the string "ipl" gives slug and name "ipl" and chip "#ipl";
            // {"s":"ipl","n":"IPL"} gives slug "ipl" and chip "#IPL"; a missing name falls back to
            // the slug.
            String s = t == null ? a.optString(i) : t.optString("slug", t.optString("s"));
            String n = t == null ? s : t.optString("name", t.optString("n", s));
            com.google.android.material.chip.Chip c = new com.google.android.material.chip.Chip(this);
            c.setText("#" + n);
            c.setOnClickListener(v -> FeedActivity.topic(this, s, n));
            g.addView(c);
        }
    }
}
