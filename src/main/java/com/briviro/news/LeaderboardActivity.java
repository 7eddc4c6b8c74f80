/*
 * Fetches the leaderboard from the /api/leaderboard endpoint of Api.base() and renders it into
 * body when the callback fires. If items is missing or empty, ok() shows a centered empty message.
 * Otherwise it shows a header followed by one row per item with rank, name and points. err() shows
 * the error text instead.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.menu_leaderboard), true);
        Api.get(Api.base() + "/api/leaderboard", false, new Api.Cb() {
            @Override public void ok(JSONObject data, boolean cached) {
                JSONArray items = data.optJSONArray("items");
                // A missing array and an empty one are treated alike, and the method returns
                // before any header is added.
                if (items == null || items.length() == 0) {
                    TextView empty = Ui.tv(LeaderboardActivity.this, getString(R.string.lb_empty), 15, false, Ui.muted(LeaderboardActivity.this));
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(Ui.dp(LeaderboardActivity.this, 32), Ui.dp(LeaderboardActivity.this, 80), Ui.dp(LeaderboardActivity.this, 32), 0);
                    body.addView(empty); return;
                }
                body.addView(SettingsUi.header(LeaderboardActivity.this, getString(R.string.lb_title)));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i); int r = o.optInt("rank");
                    LinearLayout row = Ui.row(LeaderboardActivity.this);
                    row.setPadding(Ui.dp(LeaderboardActivity.this, 20), Ui.dp(LeaderboardActivity.this, 14), Ui.dp(LeaderboardActivity.this, 20), Ui.dp(LeaderboardActivity.this, 14));
                    // Ranks 1 to 3 show medal emoji. Any other value shows as a plain number,
                    // including 0 when the rank field is absent.
                    TextView rk = Ui.tv(LeaderboardActivity.this, r == 1 ? "🥇" : r == 2 ? "🥈" : r == 3 ? "🥉" : String.valueOf(r), 20, true, Ui.text(LeaderboardActivity.this));
                    // The rank column has a fixed 40dp width so that names line up across rows.
                    row.addView(rk, Ui.lp(LeaderboardActivity.this, Ui.dp(LeaderboardActivity.this, 40), WRAP_CONTENT, 0, 0, 8, 0));
                    // Weight 1 lets the name take the remaining width, which pushes the points to
                    // the right edge.
                    row.addView(Ui.tv(LeaderboardActivity.this, o.optString("name"), 16, true, Ui.text(LeaderboardActivity.this)), Ui.weight(1));
                    row.addView(Ui.tv(LeaderboardActivity.this, o.optInt("points") + " pts", 15, true, getColor(R.color.brand)));
                    body.addView(row);
                }
            }
            // The message is appended with margins below whatever body already holds, without
            // replacing it.
            @Override public void err(String m) { body.addView(Ui.tv(LeaderboardActivity.this, m, 14, false, Ui.muted(LeaderboardActivity.this)), Ui.lp(LeaderboardActivity.this, WRAP_CONTENT, WRAP_CONTENT, 20, 30, 20, 0)); }
        });
    }
}
