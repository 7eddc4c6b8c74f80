/*
 * Shows cricket matches from the "cricket" endpoint as cards, sorted into Live, Upcoming and
 * Results tabs whose chips show how many matches each holds. load keeps one request in flight,
 * stores the returned array in matches, picks a starting tab once and calls render, which rebuilds
 * the chips and cards from that stored array. Tapping a chip only changes tab and re-renders
 * without fetching again. While the fragment is resumed, a repeating runnable reloads every 60
 * seconds, and tapping a card opens CricketMatchActivity for that match.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cricket — scores with Live / Upcoming / Results filter, live refresh. */
public class CricketFragment extends Fragment {

    private SwipeRefreshLayout srl;
    private LinearLayout list, filters;
    /**
     * Starts empty so that count and the error path work before any response, and is replaced as a
     * whole on each successful load.
     */
    private JSONArray matches = new JSONArray();
    /**
     * -1 means no tab has been chosen yet; ok picks one from the first data and later loads keep
     * whatever the user picked.
     */
    private int tab = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while resumed, so the 60-second chain stops once onPause clears the
     * flag, even if a run was already queued.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { if (resumed) { load(false); handler.postDelayed(this, 60_000); } }
    };
    private boolean resumed;
    private Call call;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context ctx = requireContext();
        LinearLayout root = Ui.col(ctx);

        root.addView(Ui.tv(ctx, getString(R.string.tab_cricket), 26, true, Ui.text(ctx)),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 16, 14, 16, 8));
        filters = Ui.row(ctx);
        filters.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        root.addView(filters);

        srl = new SwipeRefreshLayout(ctx);
        srl.setColorSchemeResources(R.color.brand);
        srl.setOnRefreshListener(() -> load(true));
        ScrollView sv = new ScrollView(ctx);
        list = Ui.col(ctx);
        list.setPadding(0, 0, 0, Ui.dp(ctx, 24));
        sv.addView(list);
        srl.addView(sv);
        // Zero height plus weight 1 makes the refresh area take all the height left under the
        // title and the filter row.
        root.addView(srl, Ui.lp(MATCH_PARENT, 0));
        ((LinearLayout.LayoutParams) srl.getLayoutParams()).weight = 1f;
        return root;
    }

    @Override public void onViewCreated(View v, Bundle in) { load(false); }

    /**
     * The first poll comes 60 seconds after resuming, because onViewCreated already started a
     * load.
     */
    @Override public void onResume() { super.onResume(); resumed = true; handler.postDelayed(tick, 60_000); }
    @Override public void onPause() { resumed = false; handler.removeCallbacks(tick); super.onPause(); }
    @Override public void onDestroyView() { if (call != null) call.cancel(); super.onDestroyView(); }

    /**
     * Passes !refresh to Api.get, so pull-to-refresh differs from the initial and timed loads only
     * in that flag.
     */
    private void load(boolean refresh) {
        // Cancels the earlier request so a slow, older response cannot overwrite newer data.
        if (call != null) call.cancel();
        call = Api.get(Api.v1("cricket"), !refresh, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean cached) {
                // The response can arrive after the fragment is detached, where requireContext and
                // getString would throw.
                if (!isAdded()) return;
                matches = d.optJSONArray("matches") != null ? d.optJSONArray("matches") : new JSONArray();
                // Opens Live if any match is live, else Results if any ended, else Upcoming; for
                // example, no live matches and three ended ones give tab 2.
                if (tab < 0) tab = count(0) > 0 ? 0 : count(2) > 0 ? 2 : 1;
                render();
                // A cached delivery leaves the refresh indicator as it is.
                if (!cached) srl.setRefreshing(false);
            }
            @Override public void err(String msg) {
                if (!isAdded()) return;
                srl.setRefreshing(false);
                // The error text appears only when nothing has loaded yet, so a failed refresh
                // keeps the matches already on screen.
                if (matches.length() == 0) {
                    list.removeAllViews();
                    TextView t = Ui.tv(requireContext(), getString(R.string.failed), 14, false, Ui.muted(requireContext()));
                    t.setGravity(android.view.Gravity.CENTER);
                    t.setPadding(0, Ui.dp(requireContext(), 40), 0, 0);
                    list.addView(t);
                }
            }
        });
    }

    /**
     * Tab 0 takes matches flagged live, tab 1 those neither started nor ended, and tab 2 those
     * ended. A match that is started but neither live nor ended falls in no tab.
     */
    private boolean in(JSONObject m, int t) {
        boolean live = m.optBoolean("live"), ended = m.optBoolean("ended"), started = m.optBoolean("started");
        return t == 0 ? live : t == 1 ? !started && !ended : ended;
    }

    private int count(int t) {
        int n = 0;
        for (int i = 0; i < matches.length(); i++) if (in(matches.optJSONObject(i), t)) n++;
        return n;
    }

    private void render() {
        Context ctx = requireContext();
        // Chips are rebuilt on each render so their counts and the highlighted tab follow the
        // current data.
        filters.removeAllViews();
        int[] labels = {R.string.c_live, R.string.c_upcoming, R.string.c_results};
        for (int t = 0; t < 3; t++) {
            TextView chip = Ui.tv(ctx, getString(labels[t]) + "  " + count(t), 13, true,
                    tab == t ? ctx.getColor(R.color.white) : Ui.text(ctx));
            chip.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 8), Ui.dp(ctx, 14), Ui.dp(ctx, 8));
            chip.setBackground(Ui.gradient(tab == t ? ctx.getColor(R.color.brand) : Ui.chipColor(ctx),
                    tab == t ? ctx.getColor(R.color.brand) : Ui.chipColor(ctx), 99, ctx));
            // The loop variable changes, so the lambda needs its own final copy of the tab index.
            final int tt = t;
            chip.setOnClickListener(x -> { tab = tt; render(); });
            filters.addView(chip, Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0));
        }

        list.removeAllViews();
        boolean any = false;
        for (int i = 0; i < matches.length(); i++) {
            JSONObject m = matches.optJSONObject(i);
            // Null entries and matches outside the selected tab are skipped; if none remain, the
            // "none" message is shown.
            if (m == null || !in(m, tab)) continue;
            any = true;
            list.addView(card(m), Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 10));
        }
        if (!any) {
            TextView t = Ui.tv(ctx, getString(R.string.c_none), 14, false, Ui.muted(ctx));
            t.setGravity(android.view.Gravity.CENTER);
            t.setPadding(0, Ui.dp(ctx, 40), 0, 0);
            list.addView(t);
        }
    }

    private View card(JSONObject m) {
        Context ctx = requireContext();
        MaterialCardView c = Ui.card(ctx);
        LinearLayout b = Ui.col(ctx);
        b.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));

        LinearLayout head = Ui.row(ctx);
        if (m.optBoolean("live"))
            head.addView(Ui.pill(ctx, getString(R.string.live_badge), ctx.getColor(R.color.brand),
                    ctx.getColor(R.color.white)), Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0));
        head.addView(Ui.tv(ctx, m.optString("type"), 12, true, Ui.muted(ctx)));
        b.addView(head);

        JSONArray teams = m.optJSONArray("teams");
        JSONArray score = m.optJSONArray("score");
        if (teams != null) {
            for (int i = 0; i < teams.length(); i++) {
                String team = teams.optString(i);
                // Innings are matched to a team by the first word of its lowercased name. For
                // "India Women" the key is "india", and two matching innings join as "245/6 (50.0)
                // & 120/3 (20.4)".
                String key = team.toLowerCase().split(" ")[0];
                StringBuilder sc = new StringBuilder();
                if (score != null) {
                    for (int j = 0; j < score.length(); j++) {
                        JSONObject s = score.optJSONObject(j);
                        if (s != null && s.optString("inning").toLowerCase().contains(key)) {
                            if (sc.length() > 0) sc.append(" & ");
                            sc.append(s.optInt("r")).append("/").append(s.optInt("w"))
                              .append(" (").append(s.optDouble("o")).append(")");
                        }
                    }
                }
                LinearLayout row = Ui.row(ctx);
                row.setPadding(0, Ui.dp(ctx, 8), 0, 0);
                TextView tn = Ui.tv(ctx, team, 16, true, Ui.text(ctx));
                row.addView(tn, Ui.weight(1f));
                row.addView(Ui.tv(ctx, sc.toString(), 15, true, Ui.text(ctx)));
                b.addView(row);
            }
        }
        // The status line is always added, even when the match has no status text.
        b.addView(Ui.tv(ctx, m.optString("status"), 13, false, ctx.getColor(R.color.brand)),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 10, 0, 0));
        String venue = m.optString("venue");
        if (!venue.isEmpty())
            b.addView(Ui.tv(ctx, "📍 " + venue, 12, false, Ui.muted(ctx)),
                    Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 0));
        c.addView(b);

        // Captured as finals for the click lambda and passed to the match screen as the "id" and
        // "title" extras.
        final String id = m.optString("id"), title = m.optString("name");
        c.setOnClickListener(v -> startActivity(new Intent(ctx, CricketMatchActivity.class)
                .putExtra("id", id).putExtra("title", title)));
        c.setClickable(true);
        return c;
    }
}
