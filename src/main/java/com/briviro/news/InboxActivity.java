/*
 * Lists the entries returned by Prefs.inbox() as tappable rows. onCreate sets up the screen and
 * adds an overflow action that clears the stored entries and rebuilds the list. It builds the list
 * once, then marks the inbox read. Tapping a row opens an article by id, or returns to
 * MainActivity with an open_tab extra, which MainActivity's intent handling turns into a tab
 * switch or another screen.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.menu_inbox), true);
        tb.getMenu().add(0, 1, 0, R.string.inbox_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The listener does not check which item was tapped, because the clear action is the only
        // menu item added.
        tb.setOnMenuItemClickListener(i -> { Prefs.clearInbox(); build(); return true; });
        build();
        Prefs.markInboxRead();
    }

    private void build() {
        // build() runs again after a clear, so the old rows are removed first to avoid duplicates.
        body.removeAllViews();
        JSONArray a = Prefs.inbox();
        if (a.length() == 0) {
            TextView t = Ui.tv(this, getString(R.string.inbox_empty), 15, false, Ui.muted(this));
            t.setPadding(Ui.dp(this, 32), Ui.dp(this, 80), Ui.dp(this, 32), 0);
            t.setGravity(Gravity.CENTER);
            body.addView(t); return;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            LinearLayout row = Ui.col(this);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.addView(Ui.tv(this, o.optString("title"), 15, true, Ui.text(this)));
            // The body line is left out when it is empty, while the title and meta line are always
            // shown.
            if (!o.optString("body").isEmpty())
                row.addView(Ui.tv(this, o.optString("body"), 13, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            // The meta line joins the channel with the time relative to now, rounded to minutes,
            // so in English an entry five minutes old reads like "5 minutes ago".
            row.addView(Ui.tv(this, o.optString("ch") + " · " +
                    DateUtils.getRelativeTimeSpanString(o.optLong("ts"), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS),
                    11, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 0));
            row.setOnClickListener(v -> {
                long id = o.optLong("id"); String tab = o.optString("tab");
                // A positive id opens the article, and an empty stored base falls back to
                // Api.base(). Otherwise CLEAR_TOP brings back an existing MainActivity, and the
                // tab name travels as open_tab.
                if (id > 0) ArticleActivity.startId(this, id, o.optString("base").isEmpty() ? Api.base() : o.optString("base"));
                else startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open_tab", tab));
            });
            body.addView(row);
        }
    }
}
