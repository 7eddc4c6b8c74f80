/*
 * Shows one cricket match as a score header, a run-rate strip, batting and bowling tables and
 * ball-by-ball commentary, refreshed every 30 seconds while the screen is visible. onResume posts
 * tick, which calls load and then reschedules itself; onPause removes it. load fetches the match
 * JSON and keeps the last successful response in data. render rebuilds body from scratch out of
 * data's "match" and "comm" objects. The filter chips flip onlyKey and re-render from the cached
 * data with no network call, and every label picks English or Hindi through t at render time.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full scorecard + ball-by-ball for one match. Uses the /cricket-match app endpoint. */
public class CricketMatchActivity extends ScreenActivity {

    /**
     * Bound to the main looper, so tick, load and render all run on the UI thread; removeCallbacks
     * in onPause works only because the same handler posts tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read from the intent extra and sent as-is in the request query; the share and website links
     * use it with every "cb" removed.
     */
    private String id;
    /**
     * Null until the first successful response and never cleared after that. It lets a later error
     * keep the last scorecard on screen, and it decides the second argument of Api.get.
     */
    private JSONObject data;   // {match, comm}
    /**
     * The request in flight. It is cancelled before each new load and in onDestroy, so this screen
     * has at most one pending.
     */
    private Call call;
    /**
     * Read by render, so the chosen filter survives every 30-second refresh.
     */
    private boolean onlyKey;   // commentary filter: false=all, true=highlights
    private final Runnable tick = new Runnable() {
        // Loads first and then re-posts itself, so one load runs right after onResume and then one
        // every 30 s. A response slower than that is cancelled by the next load.
        @Override public void run() { load(); handler.postDelayed(this, 30_000); }
    };

    /**
     * Checked on every call, so a language change shows up on the next render.
     */
    private boolean hindi() { return "hi".equals(Prefs.lang()); }
    /**
     * Any language other than "hi", including a null from Prefs.lang, gives the English text.
     */
    private String t(String en, String hi) { return hindi() ? hi : en; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The same title extra is reused as the first line of the shared text.
        screen(getIntent().getStringExtra("title"), true);
        id = getIntent().getStringExtra("id");

        tb.inflateMenu(R.menu.cricket_match);
        // The listener ignores which menu item was tapped: any item opens the share chooser and
        // reports the click as handled.
        tb.setOnMenuItemClickListener(mi -> {
            // Example: title "IND vs AUS" and id "cb12345" share two lines, the title and then
            // base + "/cricket/match/12345?utm_source=android_app&utm_medium=share".
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("title") + "\n"
                            + Api.base() + "/cricket/match/"
                            + id.replace("cb", "") + "?utm_source=android_app&utm_medium=share");
            startActivity(Intent.createChooser(send, getString(R.string.share)));
            return true;
        });

        // A placeholder that stays until the first render or the failure message clears body.
        body.addView(Ui.tv(this, getString(R.string.working), 14, false, Ui.muted(this)),
                Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 30, 20, 0));
    }

    /**
     * Posted rather than run directly, so the first load happens on the next loop pass, right
     * after resume.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    /**
     * Stops future ticks only. A request already started can still return and call render.
     */
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
    /**
     * Cancelling stops a late callback from touching views of a destroyed screen; render also
     * checks isFinishing.
     */
    @Override protected void onDestroy() { if (call != null) call.cancel(); super.onDestroy(); }

    private void load() {
        // Drops any slower earlier request, so responses cannot arrive out of order and overwrite
        // newer data.
        if (call != null) call.cancel();
        // The second argument is true only until the first success (data == null). The stale flag
        // given back to ok is not used.
        call = Api.get(Api.v1("cricket-match?id=" + id), data == null, new Api.Cb() {
            // data is stored even while finishing; only the view rebuild is skipped.
            @Override public void ok(JSONObject raw, boolean stale) { data = raw; if (!isFinishing()) render(); }
            @Override public void err(String m) {
                // Once any scorecard has been shown, errors are ignored and the old view stays.
                // Before that, body is replaced by a centred failure message, and the next tick
                // tries again.
                if (data != null || isFinishing()) return;
                body.removeAllViews();
                TextView tv = Ui.tv(CricketMatchActivity.this, getString(R.string.failed), 14, false, Ui.muted(CricketMatchActivity.this));
                tv.setGravity(Gravity.CENTER);
                body.addView(tv, Ui.lp(CricketMatchActivity.this, MATCH_PARENT, WRAP_CONTENT, 20, 40, 20, 0));
            }
        });
    }

    private TextView label(String s) {
        // Section labels are upper-cased, in small bold muted text with 0.1 em letter spacing.
        TextView tv = Ui.tv(this, s.toUpperCase(), 11, true, Ui.muted(this));
        tv.setLetterSpacing(0.1f);
        return tv;
    }

    /** Aggregate score text for a team, from the commentary engine when available. */
    private String scoreOf(JSONObject match, String name, String sh, JSONObject comm) {
        StringBuilder sb = new StringBuilder();
        // Entries under comm.data.scores match a team when their "short" equals either the team's
        // short code or its full name, ignoring case.
        JSONObject mi = comm != null ? comm.optJSONObject("data") : null;
        JSONArray sa = mi != null ? mi.optJSONArray("scores") : null;
        if (sa != null && sa.length() > 0) {
            for (int i = 0; i < sa.length(); i++) {
                JSONObject s = sa.optJSONObject(i);
                String code = s.optString("short");
                if (code.equalsIgnoreCase(sh) || code.equalsIgnoreCase(name)) {
                    // Several innings of one team are joined: entries 245/10 and 180/4 give
                    // "245/10 & 180/4".
                    if (sb.length() > 0) sb.append(" & ");
                    sb.append(s.optInt("runs")).append("/").append(s.optInt("wickets"));
                }
            }
        }
        // Used only when the engine matched nothing. Here a team is matched on "team", exactly and
        // case-sensitively against the full name.
        if (sb.length() == 0) {            // fallback to the match's own scores
            JSONArray scores = match.optJSONArray("scores");
            if (scores != null) for (int i = 0; i < scores.length(); i++) {
                JSONObject s = scores.optJSONObject(i);
                if (name.equals(s.optString("team"))) {
                    if (sb.length() > 0) sb.append(" & ");
                    sb.append(s.optInt("runs")).append("/").append(s.optInt("wickets"));
                }
            }
        }
        // A team with no entry in either source shows a dash rather than an empty score.
        return sb.length() == 0 ? "—" : sb.toString();
    }

    /** Overs string for a team (e.g. "(17.3 ov)"), from the commentary engine when available. */
    private String oversOf(JSONObject match, String name, String sh, JSONObject comm) {
        // Same matching as scoreOf, but each matching entry with non-null overs overwrites ov, so
        // the last one wins. Entries with 20 and then 17.3 give "(17.3 ov)".
        JSONObject mi = comm != null ? comm.optJSONObject("data") : null;
        JSONArray sa = mi != null ? mi.optJSONArray("scores") : null;
        String ov = "";
        if (sa != null) for (int i = 0; i < sa.length(); i++) {
            JSONObject s = sa.optJSONObject(i);
            String code = s.optString("short");
            if ((code.equalsIgnoreCase(sh) || code.equalsIgnoreCase(name)) && !s.isNull("overs")) ov = s.optString("overs");
        }
        // The match's own scores are read only when the engine gave no overs for this team.
        if (ov.isEmpty()) {
            JSONArray scores = match.optJSONArray("scores");
            if (scores != null) for (int i = 0; i < scores.length(); i++) {
                JSONObject s = scores.optJSONObject(i);
                if (name.equals(s.optString("team")) && !s.isNull("overs")) ov = s.optString("overs");
            }
        }
        // Returns an empty string rather than "()" so teamRow can leave out the overs view.
        return ov.isEmpty() ? "" : "(" + ov + " ov)";
    }

    private void render() {
        // Every refresh and every chip tap rebuilds the whole screen, so no view keeps state
        // between renders.
        body.removeAllViews();
        int brand = getColor(R.color.brand);
        JSONObject m = data.optJSONObject("match");
        JSONObject c = data.optJSONObject("comm");
        JSONObject cd = c != null ? c.optJSONObject("data") : null;
        // A missing "match" becomes an empty object, so every later opt call gets its default.
        // live and ended are then false and the chip reads UPCOMING.
        if (m == null) m = new JSONObject();

        // live is checked first in statusTag, so a match flagged both live and ended shows LIVE.
        boolean live = m.optBoolean("live"), ended = m.optBoolean("ended");

        // ── Score header ──────────────────────────────────────────────────────
        LinearLayout head = Ui.col(this);
        head.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 20));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1A1A22, 0xFF3B0A18, 0xFFB5122F});
        bg.setCornerRadius(Ui.dp(this, 28));
        head.setBackground(bg);

        LinearLayout top = Ui.row(this);
        String statusTag = live ? "● " + t("LIVE", "लाइव") : (ended ? t("RESULT", "परिणाम") : t("UPCOMING", "आगामी"));
        TextView chip = Ui.tv(this, statusTag, 11, true, Color.WHITE);
        chip.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        GradientDrawable chipBg = new GradientDrawable();
        // The live chip uses the brand colour; the others use translucent white (alpha 0x33).
        chipBg.setColor(live ? brand : 0x33FFFFFF);
        // A 99 dp radius is larger than half the chip height, which rounds the ends into a pill.
        chipBg.setCornerRadius(Ui.dp(this, 99));
        chip.setBackground(chipBg);
        top.addView(chip);
        String fmt = m.optString("format"), series = m.optString("series");
        // Example: format "T20", series "Cup" and desc "2nd match" give "T20 · Cup · 2nd match".
        // An empty format or desc drops its part and separator.
        TextView mini = Ui.tv(this, (fmt.isEmpty() ? "" : fmt + " · ") + series
                + (m.optString("desc").isEmpty() ? "" : " · " + m.optString("desc")), 12, false, 0xB3FFFFFF);
        mini.setMaxLines(2);
        // Zero width plus weight 1 lets the subtitle fill the space beside the chip and wrap to
        // two lines.
        top.addView(mini, Ui.lp(this, 0, WRAP_CONTENT, 10, 0, 0, 0));
        ((LinearLayout.LayoutParams) mini.getLayoutParams()).weight = 1f;
        head.addView(top);

        JSONObject t1 = m.optJSONObject("t1"), t2 = m.optJSONObject("t2");
        // A missing team object yields empty strings, but the row for that team is then skipped.
        String n1 = t1 != null ? t1.optString("name") : "", s1 = t1 != null ? t1.optString("short") : "";
        String n2 = t2 != null ? t2.optString("name") : "", s2 = t2 != null ? t2.optString("short") : "";
        // Team scores from the ball-by-ball engine when present, falling back to m.scores.
        if (t1 != null) head.addView(teamRow(n1, scoreOf(m, n1, s1, c), oversOf(m, n1, s1, c)),
                Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 16, 0, 0));
        if (t2 != null) head.addView(teamRow(n2, scoreOf(m, n2, s2, c), oversOf(m, n2, s2, c)),
                Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));

        // The engine's status wins when it is non-empty; otherwise the match's own status is used.
        String status = cd != null && !cd.optString("status").isEmpty() ? cd.optString("status") : m.optString("status");
        TextView st = Ui.tv(this, status, 14, true, 0xFFFFD166);
        st.setLineSpacing(0, 1.15f);
        head.addView(st, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 16, 0, 0));
        if (!m.optString("venue").isEmpty())
            head.addView(Ui.tv(this, "📍 " + m.optString("venue"), 12, false, 0xB3FFFFFF),
                    Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
        body.addView(head, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 8, 16, 0));

        // Every section from here to the partnership line depends on comm.data.mini. Without it,
        // only the header and commentary appear.
        JSONObject summary = cd != null ? cd.optJSONObject("mini") : null;
        // ── CRR / RRR strip ───────────────────────────────────────────────────
        if (summary != null) {
            LinearLayout strip = Ui.row(this);
            strip.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), 0);
            // Each tile appears only when its key is present, and the strip is added only if at
            // least one tile was made. The weights share the width equally.
            if (summary.has("crr")) strip.addView(stat("CRR", summary.optString("crr")), Ui.weight(1));
            if (summary.has("rrr")) strip.addView(stat("RRR", summary.optString("rrr")), Ui.weight(1));
            if (summary.has("target")) strip.addView(stat(t("TARGET", "लक्ष्य"), summary.optString("target")), Ui.weight(1));
            if (summary.has("oversRem")) strip.addView(stat(t("OVERS LEFT", "ओवर बचे"), summary.optString("oversRem")), Ui.weight(1));
            if (strip.getChildCount() > 0) body.addView(strip);

            // Batting — with * on striker
            JSONArray bat = summary.optJSONArray("bat"), bowl = summary.optJSONArray("bowl");
            if (bat != null && bat.length() > 0) {
                body.addView(label(t("Batting", "\u092c\u0932\u094d\u0932\u0947\u092c\u093e\u091c\u093c\u0940")), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 20, 20, 8));
                MaterialCardView bcard = Ui.card(this);
                LinearLayout table = Ui.col(this);
                table.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
                table.addView(tableRow(new String[]{t("Batter", "\u092c\u0932\u094d\u0932\u0947\u092c\u093e\u091c\u093c"), "R", "B", "4s", "6s", "SR"}, true, false));
                for (int i = 0; i < bat.length(); i++) {
                    JSONObject r = bat.optJSONObject(i);
                    // The striker's name gets " *", and active=true makes every cell of the row
                    // bold.
                    table.addView(tableRow(new String[]{
                            r.optString("name") + (r.optBoolean("striker") ? " *" : ""),
                            r.optString("runs"), r.optString("balls"),
                            r.optString("fours"), r.optString("sixes"), r.optString("sr")}, false, r.optBoolean("striker")));
                }
                bcard.addView(table);
                body.addView(bcard, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 0));
            }
            if (bowl != null && bowl.length() > 0) {
                body.addView(label(t("Bowling", "\u0917\u0947\u0902\u0926\u092c\u093e\u091c\u093c\u0940")), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 18, 20, 8));
                MaterialCardView bcard = Ui.card(this);
                LinearLayout table = Ui.col(this);
                table.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
                table.addView(tableRow(new String[]{t("Bowler", "\u0917\u0947\u0902\u0926\u092c\u093e\u091c\u093c"), "O", "M", "R", "W", "Eco"}, true, false));
                for (int i = 0; i < bowl.length(); i++) {
                    JSONObject r = bowl.optJSONObject(i);
                    table.addView(tableRow(new String[]{r.optString("name"), r.optString("overs"),
                            r.optString("maidens"), r.optString("runs"), r.optString("wickets"),
                            r.optString("eco")}, false, false));
                }
                bcard.addView(table);
                body.addView(bcard, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 0));
            }
            // Example: partnership "45 (30)" and lastWicket "Smith 20" give two lines joined by a
            // newline. With only lastWicket set, the text starts without a leading newline.
            String ps = (summary.optString("partnership").isEmpty() ? ""
                    : t("Partnership: ", "साझेदारी: ") + summary.optString("partnership"))
                    + (summary.optString("lastWicket").isEmpty() ? ""
                    : (summary.optString("partnership").isEmpty() ? "" : "\n") + t("Last wicket: ", "\u0906\u0916\u093c\u093f\u0930\u0940 \u0935\u093f\u0915\u0947\u091f: ") + summary.optString("lastWicket"));
            if (!ps.isEmpty()) {
                TextView pt = Ui.tv(this, ps, 13, false, Ui.muted(this));
                pt.setLineSpacing(0, 1.2f);
                body.addView(pt, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 12, 20, 0));
            }
        }

        // ── Commentary ────────────────────────────────────────────────────────
        JSONArray items = cd != null ? cd.optJSONArray("items") : null;
        // The heading and the filter chips are built even when there are no commentary items, so
        // the filter can still be changed.
        LinearLayout chipRow = Ui.row(this);
        chipRow.addView(label(t("Commentary", "कमेंट्री")), Ui.weight(1));
        chipRow.addView(filterChip(t("All", "सभी"), !onlyKey, false));
        chipRow.addView(filterChip(t("Highlights", "मुख्य"), onlyKey, true),
                Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 8, 0, 0, 0));
        body.addView(chipRow, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 22, 20, 8));

        int shown = 0;
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            String ev = it.optString("event");
            // A row counts as key when its event contains FOUR, SIX or WICKET anywhere, ignoring
            // case; the Highlights filter keeps only these rows.
            boolean key = ev.matches("(?i).*(FOUR|SIX|WICKET).*");
            if (onlyKey && !key) continue;
            // Counts the rows actually drawn, so the placeholder below also appears when
            // Highlights hides every item.
            shown++;

            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.TOP);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 10));
            // A null over becomes empty rather than the text "null".
            String ov = it.isNull("over") ? "" : it.optString("over");
            // The avatar text checks SIX, then FOUR, then WICKET, but the colour checks WICKET
            // first. An event "FOUR WICKET" therefore shows "4" on the wicket colour. Rows that
            // are not key show the over, or a bullet when the over is empty.
            TextView avatar = Ui.tv(this, ev.matches("(?i).*SIX.*") ? "6" : ev.matches("(?i).*FOUR.*") ? "4"
                    : ev.matches("(?i).*WICKET.*") ? "W" : (ov.isEmpty() ? "•" : ov), ev.isEmpty() ? 11 : 13,
                    true, key ? Color.WHITE : Ui.muted(this));
            avatar.setGravity(Gravity.CENTER);
            GradientDrawable av = new GradientDrawable();
            av.setShape(GradientDrawable.OVAL);
            av.setColor(ev.matches("(?i).*WICKET.*") ? getColor(R.color.down)
                    : ev.matches("(?i).*SIX.*") ? 0xFF7C3AED
                    : ev.matches("(?i).*FOUR.*") ? getColor(R.color.up) : Ui.chipColor(this));
            avatar.setBackground(av);
            // A fixed 38 dp circle keeps the commentary text aligned whatever the avatar shows.
            row.addView(avatar, Ui.lp(this, Ui.dp(this, 38), Ui.dp(this, 38), 0, 0, 14, 0));

            LinearLayout txt = Ui.col(this);
            TextView cm = Ui.tv(this, it.optString("text"), 14, false, Ui.text(this));
            cm.setLineSpacing(0, 1.25f);
            txt.addView(cm);
            // Highlight rows show the event symbol instead of the over, so the "Over" subline
            // appears only on them; other rows show the over in the circle.
            if (!ov.isEmpty() && key)
                txt.addView(Ui.tv(this, t("Over ", "ओवर ") + ov, 11, false, Ui.muted(this)),
                        Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            row.addView(txt, Ui.weight(1));
            body.addView(row);
        }
        // Before the match has started, the message says commentary begins with the match.
        // Otherwise it says commentary is unavailable, which is also what an empty Highlights view
        // shows.
        if (shown == 0) {
            TextView ph = Ui.tv(this, t(
                    !m.optBoolean("started") ? "Commentary starts when the match begins." :
                            "Live commentary is not available right now. Scores update automatically.",
                    !m.optBoolean("started") ? "मैच शुरू होने पर कमेंट्री यहाँ दिखेगी।" :
                            "लाइव कमेंट्री अभी उपलब्ध नहीं है। स्कोर अपने आप अपडेट होता है।"),
                    13, false, Ui.muted(this));
            ph.setLineSpacing(0, 1.2f);
            body.addView(ph, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 6, 20, 0));
        }

        TextView more = Ui.tv(this, t("Open full match on website", "वेबसाइट पर पूरा मैच खोलें"), 14, true, brand);
        more.setPadding(0, Ui.dp(this, 22), 0, Ui.dp(this, 10));
        more.setGravity(Gravity.CENTER);
        // Opens the same match path as the share link, without the tracking parameters.
        more.setOnClickListener(v -> Web.open(this,
                Api.base() + "/cricket/match/" + id.replace("cb", "")));
        body.addView(more, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 6, 20, 0));
    }

    /**
     * key is the value onlyKey takes when this chip is tapped. The tap re-renders from cached
     * data, and it re-renders even when the chip is already active.
     */
    private View filterChip(String text, boolean active, boolean key) {
        TextView tv = Ui.tv(this, text, 12, true, active ? Color.WHITE : Ui.text(this));
        tv.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        // Using the same colour at both ends gives a solid fill; the 99 radius makes a pill.
        tv.setBackground(Ui.gradient(active ? getColor(R.color.brand) : Ui.chipColor(this),
                active ? getColor(R.color.brand) : Ui.chipColor(this), 99, this));
        tv.setOnClickListener(v -> { onlyKey = key; render(); });
        return tv;
    }

    private View teamRow(String name, String score, String overs) {
        // Layout: the team name takes the free width, then the score in a heavy face, then the
        // overs in small text only when present.
        LinearLayout r = Ui.row(this);
        r.addView(Ui.tv(this, name, 18, true, Color.WHITE), Ui.weight(1));
        TextView sc = Ui.tv(this, score, 26, true, Color.WHITE);
        sc.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        r.addView(sc);
        if (!overs.isEmpty()) r.addView(Ui.tv(this, " " + overs, 12, false, 0xB3FFFFFF));
        return r;
    }

    private View stat(String lab, String val) {
        // The value is shown above its label in a rounded card-coloured box. The 4 dp side padding
        // on the wrapper leaves gaps between the equally weighted tiles.
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER);
        col.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        col.setBackground(Ui.gradient(Ui.cardColor(this), Ui.cardColor(this), 16, this));
        col.addView(Ui.tv(this, val, 18, true, Ui.text(this)));
        col.addView(Ui.tv(this, lab, 10, true, Ui.muted(this)));
        LinearLayout wrap = Ui.col(this);
        wrap.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        wrap.addView(col);
        return wrap;
    }

    /**
     * The first cell has weight 3 and the rest weight 1 each, so with six cells the name gets 3/8
     * of the width and is cut to one line with an ellipsis. The other cells are end-aligned. A
     * cell is bold when the row is a header, the row is active, or it is column 1, which holds
     * runs for batters and overs for bowlers.
     */
    private View tableRow(String[] cells, boolean header, boolean active) {
        LinearLayout r = Ui.row(this);
        r.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        int color = header ? Ui.muted(this) : Ui.text(this);
        for (int i = 0; i < cells.length; i++) {
            TextView tv = Ui.tv(this, cells[i], header ? 11 : 14, header || active || i == 1, color);
            if (i == 0) { tv.setMaxLines(1); tv.setEllipsize(TextUtils.TruncateAt.END); r.addView(tv, Ui.weight(3)); }
            else { tv.setGravity(Gravity.END); r.addView(tv, Ui.weight(1)); }
        }
        return r;
    }
}
