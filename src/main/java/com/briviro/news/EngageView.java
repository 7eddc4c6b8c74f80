/*
 * Builds the engagement panel under one post: a row of five emoji reactions, a three-way stance
 * poll and a button that opens the comments screen for the same post id, title and url. The
 * constructor lays out empty sections and draws them with zero counts and no selection. It then
 * fetches the post's reaction and stance data, and each reply stores its values in the fields and
 * redraws its section. drawReacts and drawStance rebuild their rows from those fields on every
 * call. Taps pass through gate, are applied locally at once and sent to the server, and are rolled
 * back from a snapshot if the request reports an error.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class EngageView extends LinearLayout {
    /**
     * KEYS, EMOJI and NAME are parallel arrays: index i of each describes the same reaction, and
     * KEYS also fixes the order of the cells and which keys are read from the server's counts.
     */
    private static final String[] KEYS = {"informed", "surprised", "worried", "hopeful", "angry"};
    private static final String[] EMOJI = {"\uD83D\uDCA1", "\uD83D\uDE2E", "\uD83D\uDE1F", "\uD83C\uDF1F", "\uD83D\uDE21"};
    private static final String[] NAME = {"Informed", "Surprised", "Worried", "Hopeful", "Angry"};
    private final long id;
    private final String title;
    private final String url;
    /**
     * Maps a reaction key to its count; it is filled only for KEYS entries, and a key with no
     * entry is shown as 0.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * Key of the signed-in user's own reaction, or null when they have none; drawReacts highlights
     * the matching cell.
     */
    private String mine;
    /**
     * stance is the user's own choice; stanceTotal and stanceCounts hold the poll totals used for
     * percentages, and null counts mean no percentages are shown.
     */
    private String stance;
    private int stanceTotal;
    private JSONObject stanceCounts;
    private final LinearLayout reactRow;
    private final LinearLayout stanceBox;

    EngageView(final Context c, long id, String title, String url) {
        super(c);
        this.id = id;
        this.title = title;
        this.url = url;
        setOrientation(VERTICAL);
        setPadding(Ui.dp(c, 16), Ui.dp(c, 18), Ui.dp(c, 16), Ui.dp(c, 6));

        // --- reactions ---
        addView(Ui.tv(c, c.getString(R.string.reactions), 17, true, Ui.text(c)),
                Ui.lp(c, WRAP_CONTENT, WRAP_CONTENT, 2, 0, 0, 8));
        reactRow = Ui.row(c);
        // The weight sum of 5 matches the five cells that drawReacts adds with weight 1 each, so
        // each cell takes a fifth of the width.
        reactRow.setWeightSum(5);
        addView(reactRow);

        // --- stance ---
        addView(Ui.tv(c, c.getString(R.string.stance), 17, true, Ui.text(c)),
                Ui.lp(c, WRAP_CONTENT, WRAP_CONTENT, 2, 20, 0, 8));
        stanceBox = Ui.col(c);
        addView(stanceBox);

        // --- discuss ---
        LinearLayout discuss = Ui.row(c);
        discuss.setPadding(Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14), Ui.dp(c, 14));
        discuss.addView(Ui.tv(c, "\uD83D\uDCAC  " + c.getString(R.string.comments), 15, true, Ui.text(c)),
                Ui.weight(1f));
        discuss.addView(Ui.tv(c, "\u203A", 20, true, Ui.muted(c)));
        GradientDrawable dbg = new GradientDrawable();
        dbg.setCornerRadius(Ui.dp(c, 14));
        dbg.setColor(Ui.cardColor(c));
        discuss.setBackground(dbg);
        // Passes the post's id, title and url as extras so the comments screen knows which post to
        // show.
        discuss.setOnClickListener(v -> c.startActivity(new Intent(c, CommentsActivity.class)
                .putExtra("id", id).putExtra("title", title).putExtra("url", url)));
        addView(discuss, Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 18, 0, 0));

        // The first draw uses the empty state so the panel has content before either request
        // answers; a failed request leaves this state as it is.
        drawReacts();
        drawStance();
        Api.get(Api.base() + "/api/reactions?post=" + id, false, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean stale) {
                JSONObject co = d.optJSONObject("counts");
                // Cleared before refilling so a repeated reply replaces the counts rather than
                // merging with them; when counts is absent the map stays empty and every cell
                // shows 0, and optInt gives 0 for any key the server omits.
                counts.clear();
                if (co != null) for (String k : KEYS) counts.put(k, co.optInt(k));
                // isNull is true both for a JSON null and for a missing key, so either case means
                // the user has no reaction of their own.
                mine = d.isNull("mine") ? null : d.optString("mine");
                drawReacts();
            }
            @Override public void err(String m) {}
        });
        Api.get(Api.base() + "/api/stance?post=" + id, false, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean stale) {
                stance = d.isNull("mine") ? null : d.optString("mine");
                stanceTotal = d.optInt("total");
                stanceCounts = d.optJSONObject("counts");
                drawStance();
            }
            @Override public void err(String m) {}
        });
    }

    /**
     * Returns true for a signed-in user; otherwise it shows a notice, opens the sign-in screen and
     * returns false, so the calling click handler stops before changing any state.
     */
    private boolean gate() {
        if (Auth.in()) return true;
        Toast.makeText(getContext(), R.string.account_needed, Toast.LENGTH_SHORT).show();
        getContext().startActivity(new Intent(getContext(), AuthActivity.class));
        return false;
    }

    private void drawReacts() {
        final Context c = getContext();
        reactRow.removeAllViews();
        // In Hindi the English NAME labels are left out and only the emoji and count are shown.
        final boolean hi = "hi".equals(Prefs.lang());
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            boolean active = key.equals(mine);
            LinearLayout cell = Ui.col(c);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Ui.dp(c, 10), 0, Ui.dp(c, 10));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(c, 14));
            bg.setColor(active ? c.getColor(R.color.brandSoft) : Ui.cardColor(c));
            if (active) bg.setStroke(Ui.dp(c, 1.5f), c.getColor(R.color.brand));
            cell.setBackground(bg);
            cell.addView(Ui.tv(c, EMOJI[i], active ? 28 : 24, false, Ui.text(c)));
            Integer n = counts.get(key);
            cell.addView(Ui.tv(c, String.valueOf(n == null ? 0 : n), 12, true,
                    active ? c.getColor(R.color.brand) : Ui.muted(c)));
            if (!hi) cell.addView(Ui.tv(c, NAME[i], 9, false, Ui.muted(c)));
            cell.setOnClickListener(v -> {
                if (!gate()) return;
                // Tapping the reaction you already have removes it, and any other tap moves your
                // reaction. Example: mine is worried, with worried at 3 and hopeful at 2. Tapping
                // hopeful gives worried 2, hopeful 3 and mine hopeful, while tapping worried again
                // gives worried 2 and mine null.
                boolean wasMine = key.equals(mine);
                final String prev = mine;
                // Snapshot of the choice and counts, restored if the server reports an error.
                final Map<String, Integer> before = new HashMap<>(counts);
                // Math.max keeps a count from going below 0 when the local count is already 0.
                if (mine != null) counts.put(mine, Math.max(0, (counts.get(mine) == null ? 0 : counts.get(mine)) - 1));
                if (!wasMine) counts.put(key, (counts.get(key) == null ? 0 : counts.get(key)) + 1);
                mine = wasMine ? null : key;
                drawReacts();
                try {
                    // Sends JSONObject.NULL as the reaction when removing one; JSONObject.put
                    // declares a checked JSONException, hence the try.
                    Api.send("POST", Api.base() + "/api/reactions",
                            new JSONObject().put("post", String.valueOf(id)).put("reaction", wasMine ? JSONObject.NULL : key),
                            new Api.Cb() {
                                // Success keeps the locally computed counts; nothing is re-read
                                // from the server.
                                @Override public void ok(JSONObject d, boolean stale) {}
                                @Override public void err(String m) {
                                    mine = prev; counts.clear(); counts.putAll(before); drawReacts();
                                    Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
                                }
                            });
                } catch (Exception ignored) {}
            });
            // Zero width with weight 1 shares the row equally among the cells.
            LinearLayout.LayoutParams lp = Ui.lp(c, 0, WRAP_CONTENT, 3, 0, 3, 0);
            lp.weight = 1;
            reactRow.addView(cell, lp);
        }
    }

    private void drawStance() {
        final Context c = getContext();
        stanceBox.removeAllViews();
        final String[] keys = {"agree", "unsure", "disagree"};
        final int[] titles = {R.string.agree, R.string.unsure, R.string.disagree};
        LinearLayout row = Ui.row(c);
        row.setWeightSum(3);
        for (int i = 0; i < 3; i++) {
            final String key = keys[i];
            boolean active = key.equals(stance);
            StringBuilder label = new StringBuilder(c.getString(titles[i]));
            // Percentages need both counts and a positive total, which also avoids dividing by
            // zero. Example: agree at 2 of a total of 3 gives round(66.67) = 67%. Three even
            // thirds each round to 33%, so the shown values need not sum to 100.
            if (stanceCounts != null && stanceTotal > 0)
                label.append("\n").append(Math.round(stanceCounts.optInt(key) * 100f / stanceTotal)).append("%");
            TextView tv = Ui.tv(c, label.toString(), 14, true,
                    active ? c.getColor(R.color.brand) : Ui.text(c));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 12));
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(c, 12));
            bg.setColor(active ? c.getColor(R.color.brandSoft) : Ui.cardColor(c));
            if (active) bg.setStroke(Ui.dp(c, 1.5f), c.getColor(R.color.brand));
            tv.setBackground(bg);
            tv.setOnClickListener(v -> {
                // Unlike a reaction, a stance cannot be cleared: tapping the active option sends
                // the same key again.
                if (!gate()) return;
                final String prev = stance;
                // The highlight moves at once, but the percentages keep their old values until the
                // follow-up request below returns.
                stance = key;
                drawStance();
                try {
                    Api.send("POST", Api.base() + "/api/stance",
                            new JSONObject().put("post", String.valueOf(id)).put("stance", key),
                            new Api.Cb() {
                                @Override public void ok(JSONObject d, boolean stale) {
                                    // After a successful vote the totals are fetched again so the
                                    // percentages include it; only total and counts are taken, and
                                    // the local stance stays as set.
                                    Api.get(Api.base() + "/api/stance?post=" + id, false, new Api.Cb() {
                                        @Override public void ok(JSONObject d2, boolean s2) {
                                            stanceTotal = d2.optInt("total");
                                            stanceCounts = d2.optJSONObject("counts");
                                            drawStance();
                                        }
                                        @Override public void err(String m2) {}
                                    });
                                }
                                // Restores the previous stance and shows the server's message for
                                // the failed vote.
                                @Override public void err(String m) { stance = prev; drawStance(); Toast.makeText(c, m, Toast.LENGTH_SHORT).show(); }
                            });
                } catch (Exception ignored) {}
            });
            LinearLayout.LayoutParams lp = Ui.lp(c, 0, WRAP_CONTENT, 3, 0, 3, 0);
            lp.weight = 1;
            row.addView(tv, lp);
        }
        stanceBox.addView(row);
    }
}
