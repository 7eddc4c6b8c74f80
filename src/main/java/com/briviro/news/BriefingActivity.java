package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** The day's briefing: a greeting, the top stories, the markets and the topics to follow. */
public class BriefingActivity extends ScreenActivity {
    private LinearLayout box;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_briefing), true);
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Morning until noon, afternoon until 5 pm, evening after.
        body.addView(Ui.tv(this, getString(h < 12 ? R.string.greet_m : h < 17 ? R.string.greet_a : R.string.greet_e),
                24, true, Ui.text(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 12, 20, 0));
        body.addView(Ui.tv(this, DateFormat.format("EEEE, d MMMM", System.currentTimeMillis()).toString(),
                13, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 2, 20, 8));
        box = Ui.col(this);
        body.addView(box);
        TextView st = Ui.tv(this, getString(R.string.loading), 14, false, Ui.muted(this));
        box.addView(st, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 12, 20, 0));
        Api.get(Api.v1("briefing"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) { fill(d); }
            @Override public void err(String m) { st.setText(m); }
        });
    }

    private void head(int res) {
        box.addView(Ui.tv(this, getString(res), 18, true, Ui.text(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 18, 20, 6));
    }

    /** Cleared first, so the network copy replaces the cached one. */
    private void fill(JSONObject d) {
        box.removeAllViews();
        JSONArray top = d.optJSONArray("top");
        if (top != null && top.length() > 0) head(R.string.b_top);
        for (int i = 0; top != null && i < top.length(); i++) {
            Story s = Story.from(top.optJSONObject(i));
            LinearLayout r = Ui.col(this);
            r.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 10));
            r.setBackgroundResource(android.R.drawable.list_selector_background);
            r.addView(Ui.tv(this, (i + 1) + ". " + s.title, 15, true, Ui.text(this)));
            if (!s.ex.isEmpty()) r.addView(Ui.tv(this, s.ex, 13, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            r.setOnClickListener(v -> ArticleActivity.start(this, s, s.base.isEmpty() ? Api.base() : s.base));
            box.addView(r);
        }
        JSONObject mk = d.optJSONObject("markets");
        JSONArray items = mk == null ? null : mk.optJSONArray("items");
        if (items != null && items.length() > 0) head(R.string.b_markets);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject q = items.optJSONObject(i);
            LinearLayout r = Ui.row(this);
            r.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
            r.addView(Ui.tv(this, q.optString("name"), 15, true, Ui.text(this)), Ui.weight(1));
            r.addView(Ui.tv(this, Ui.inr(q.optDouble("price"), 2), 15, false, Ui.text(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 10, 0));
            r.addView(Ui.changePill(this, q.optDouble("pct")));
            box.addView(r);
        }
        JSONArray tp = d.optJSONArray("topics");
        if (tp == null || tp.length() == 0) return;
        head(R.string.b_topics);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = Ui.row(this);
        chips.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        hs.addView(chips);
        for (int i = 0; i < tp.length(); i++) {
            JSONObject t = tp.optJSONObject(i);
            Chip c = new Chip(this);
            c.setText("#" + t.optString("name"));
            c.setOnClickListener(v -> FeedActivity.topic(this, t.optString("slug"), t.optString("name")));
            chips.addView(c, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 4, 0, 4, 0));
        }
        box.addView(hs);
    }
}
