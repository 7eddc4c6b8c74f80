/*
 * Builds a markets screen in code: a pull-to-refresh scroll column whose children come from one
 * JSON object fetched through Api. On view creation it shows a title header and grey placeholder
 * blocks, then starts a load. Each successful callback wipes the column, and render appends the
 * header, index cards, heatmap, movers, sector bars, flows and two plain lists in that order.
 * While the fragment is resumed, a main-thread handler reloads every 60 seconds, and each load
 * cancels the previous Call first. Callbacks return early once the fragment is no longer added.
 */
package com.briviro.news;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** Markets tab. */
public class MarketsFragment extends Fragment {

    /**
     * Root view; its spinner is stopped from the Api callbacks, not from render.
     */
    private SwipeRefreshLayout srl;
    /**
     * Column that render clears and refills; err also reads its child count to decide whether to
     * replace it.
     */
    private LinearLayout box;
    /**
     * Latest request. It is cancelled when a new load starts and when the view is destroyed.
     */
    private Call call;
    /**
     * Guards the refresh loop so a tick that runs after onPause neither loads nor reposts itself.
     */
    private boolean resumed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling refresh: each run loads and then posts itself again 60 seconds later, so
     * there is only ever one pending post while resumed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (resumed) { load(false); handler.postDelayed(this, 60_000L); }
        }
    };

    /**
     * Hierarchy is SwipeRefreshLayout, then ScrollView, then the box column; fillViewport
     * stretches the column to at least the screen height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle b) {
        srl = new SwipeRefreshLayout(requireContext());
        srl.setColorSchemeResources(R.color.brand);
        // A manual pull passes true, so Api.get gets false as its second argument; the first load
        // and timed loads pass false and send true.
        srl.setOnRefreshListener(() -> load(true));
        ScrollView sv = new ScrollView(requireContext());
        sv.setFillViewport(true);
        box = Ui.col(requireContext());
        box.setPadding(0, 0, 0, Ui.dp(requireContext(), 24));
        sv.addView(box);
        srl.addView(sv);
        return srl;
    }

    /**
     * header(null) draws the title without a status pill, and skeleton adds four placeholders;
     * render later removes all of them.
     */
    @Override
    public void onViewCreated(View v, Bundle b) {
        header(null);
        skeleton();
        load(false);
    }

    /**
     * The first timed reload comes 60 seconds after resuming, not at once; onPause clears the flag
     * and drops any pending tick.
     */
    @Override public void onResume() { super.onResume(); resumed = true; handler.postDelayed(tick, 60_000L); }
    @Override public void onPause() { resumed = false; handler.removeCallbacks(tick); super.onPause(); }
    @Override
    public void onDestroyView() {
        // Cancels an in-flight request whose callback would otherwise arrive after the view is
        // gone.
        if (call != null) call.cancel();
        super.onDestroyView();
    }

    /**
     * Four fixed 110dp placeholder blocks, so the column has five children with the header; err
     * relies on that count.
     */
    private void skeleton() {
        for (int i = 0; i < 4; i++) {
            View s = new View(requireContext());
            s.setBackgroundResource(R.drawable.bg_skeleton);
            box.addView(s, Ui.lp(requireContext(), ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(requireContext(), 110), 16, 12, 16, 0));
        }
    }

    /**
     * The title takes weight 1 so the open or closed pill sits at the right edge; the pill appears
     * only when data is passed.
     */
    private void header(JSONObject o) {
        LinearLayout row = Ui.row(requireContext());
        row.setPadding(Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 14),
            Ui.dp(requireContext(), 16), Ui.dp(requireContext(), 4));
        row.addView(Ui.tv(requireContext(), getString(R.string.tab_markets), 26, true,
            Ui.text(requireContext())), Ui.weight(1));
        if (o != null) {
            boolean open = o.optBoolean("open");
            // Pill fill keeps the colour's RGB and forces alpha 0x33: & binds before |, so
            // 0xFF2E7D32 becomes 0x332E7D32, a faint tint behind full-colour text.
            row.addView(Ui.pill(requireContext(),
                getString(open ? R.string.m_open : R.string.m_closed),
                requireContext().getColor(open ? R.color.up : R.color.muted) & 0x00FFFFFF | 0x33000000,
                requireContext().getColor(open ? R.color.up : R.color.muted)));
        }
        box.addView(row);
    }

    /**
     * The refresh flag is inverted before it reaches Api.get.
     */
    private void load(boolean refresh) {
        if (call != null) call.cancel();
        call = Api.get(Api.v1("markets"), !refresh, new Api.Cb() {
            @Override public void ok(JSONObject data, boolean cached) {
                if (!isAdded()) return;
                render(data);
                // A result flagged as cached is drawn but leaves the spinner running.
                if (!cached) srl.setRefreshing(false);
            }
            @Override public void err(String msg) {
                if (!isAdded()) return;
                srl.setRefreshing(false);
                // Five or fewer children covers the skeleton state (header plus four blocks) and
                // an earlier error view (header plus message), which are swapped for the failure
                // text; a fuller page stays on screen and only the spinner stops.
                if (box.getChildCount() <= 5) {
                    TextView t = Ui.tv(requireContext(), getString(R.string.failed), 14, false,
                        Ui.muted(requireContext()));
                    t.setGravity(Gravity.CENTER);
                    t.setPadding(0, Ui.dp(requireContext(), 40), 0, 0);
                    box.removeAllViews();
                    header(null);
                    box.addView(t);
                }
            }
        });
    }

    /**
     * Bold 18sp heading appended to the column before each block.
     */
    private void section(String title) {
        TextView t = Ui.tv(requireContext(), title, 18, true, Ui.text(requireContext()));
        box.addView(t, Ui.lp(requireContext(), ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 16, 22, 16, 8));
    }

    /**
     * Rebuilds the whole column from scratch; blocks whose key is missing or empty are skipped,
     * but the indices heading and strip are always added.
     */
    private void render(JSONObject o) {
        box.removeAllViews();
        header(o);
        Context c = requireContext();

        // ---------- Indices: horizontally swipeable cards ----------
        section(getString(R.string.m_indices));
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(c);
        strip.setPadding(Ui.dp(c, 16), 0, Ui.dp(c, 16), 0);
        hs.addView(strip);
        JSONArray idx = o.optJSONArray("idx");
        if (idx != null) {
            for (int i = 0; i < idx.length(); i++) {
                JSONObject it = idx.optJSONObject(i);
                if (it == null) continue;
                MaterialCardView card = Ui.card(c);
                LinearLayout cc = Ui.col(c);
                cc.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 10));
                cc.addView(Ui.tv(c, it.optString("name"), 12, true, Ui.muted(c)));
                cc.addView(Ui.tv(c, Ui.inr(it.optDouble("price"), 2), 22, true, Ui.text(c)),
                    Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 6));
                cc.addView(Ui.changePill(c, it.optDouble("pct")),
                    Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Tap to open the index chart
                String slug = it.optString("slug");
                String iname = it.optString("name");
                // The chart symbol falls back to "sym" when "y" is absent.
                String chartSymbol = it.optString("y", it.optString("sym"));
                // A card is clickable only when it has a non-empty slug.
                if (!slug.isEmpty()) card.setOnClickListener(
                    v -> StockActivity.index(requireContext(), slug, iname, chartSymbol));
                SparkView sp = new SparkView(c);
                JSONArray sa = it.optJSONArray("spark");
                // A missing "spark" array gives an empty series; non-numeric entries become NaN
                // through optDouble.
                double[] sv = new double[sa == null ? 0 : sa.length()];
                for (int j = 0; j < sv.length; j++) sv[j] = sa.optDouble(j);
                // The flag comes from "change", not "pct"; a missing change is NaN, which compares
                // false, so the flag is false.
                sp.set(sv, it.optDouble("change") >= 0);
                cc.addView(sp, Ui.lp(c, Ui.dp(c, 140), Ui.dp(c, 40), 0, 8, 0, 0));
                card.addView(cc);
                strip.addView(card, Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0));
            }
        }
        // The gift card joins the same scrolling strip after the index cards, at a fixed 140dp
        // width, with no click or sparkline.
        JSONObject g = o.optJSONObject("gift");
        if (g != null) {
            MaterialCardView card = Ui.card(c);
            LinearLayout cc = Ui.col(c);
            cc.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
            cc.addView(Ui.tv(c, getString(R.string.m_gift), 12, true, Ui.muted(c)));
            cc.addView(Ui.tv(c, Ui.inr(g.optDouble("price"), 2), 22, true, Ui.text(c)),
                Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 6));
            cc.addView(Ui.changePill(c, g.optDouble("pct")),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cc.addView(Ui.tv(c, "NSE IX", 11, false, Ui.muted(c)),
                Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
            card.addView(cc);
            strip.addView(card, Ui.lp(c, Ui.dp(c, 140), ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, 10, 0));
        }
        box.addView(hs);

        // ---------- Heatmap ----------
        JSONArray stocks = o.optJSONArray("stocks");
        // Items with no "w" get weight 0.4; null entries are skipped.
        if (stocks != null && stocks.length() > 0) {
            section(getString(R.string.m_heatmap));
            List<TreemapView.Stock> items = new ArrayList<>();
            for (int i = 0; i < stocks.length(); i++) {
                JSONObject s = stocks.optJSONObject(i);
                if (s == null) continue;
                TreemapView.Stock st = new TreemapView.Stock();
                st.sym = s.optString("s"); st.sector = s.optString("sec");
                st.pct = s.optDouble("c"); st.weight = s.optDouble("w", 0.4);
                items.add(st);
            }
            TreemapView tv = new TreemapView(c);
            tv.set(items);
            // Heatmap items hold no company name, so the symbol is passed as both symbol and name.
            tv.listener = st -> StockActivity.stock(requireContext(), st.sym, st.sym);
            MaterialCardView hmWrap = Ui.card(c);
            hmWrap.setClipChildren(true);
            hmWrap.addView(tv);
            box.addView(hmWrap, Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
            TextView note = Ui.tv(c, "Size = approximate index weight · colour = today's change",
                11, false, Ui.muted(c));
            box.addView(note, Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 18, 6, 18, 0));

            // Movers
            List<JSONObject> sorted = new ArrayList<>();
            // Sorts descending by "c" because y is compared to x: values 2.1, -0.5, 1.0 become
            // 2.1, 1.0, -0.5. Double.compare ranks NaN highest, so stocks with no change lead the
            // gainers.
            for (int i = 0; i < stocks.length(); i++) if (stocks.optJSONObject(i) != null) sorted.add(stocks.optJSONObject(i));
            sorted.sort((x, y) -> Double.compare(y.optDouble("c"), x.optDouble("c")));
            section(getString(R.string.m_gainers));
            box.addView(stockCard(sorted.subList(0, Math.min(6, sorted.size()))),
                Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
            // Losers are the reversed list, so with fewer than twelve stocks the two cards share
            // rows; with three stocks both show all three in opposite order.
            List<JSONObject> asc = new ArrayList<>(sorted);
            Collections.reverse(asc);
            section(getString(R.string.m_losers));
            box.addView(stockCard(asc.subList(0, Math.min(6, asc.size()))),
                Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
        }

        // ---------- Sectors ----------
        JSONArray sectors = o.optJSONArray("sectors");
        if (sectors != null && sectors.length() > 0) {
            section(getString(R.string.m_sectors));
            MaterialCardView card = Ui.card(c);
            LinearLayout cc = Ui.col(c);
            cc.setPadding(Ui.dp(c, 14), Ui.dp(c, 8), Ui.dp(c, 14), Ui.dp(c, 8));
            // Scale starts at 1, so bars never stretch beyond their real share of one percent: if
            // every sector moves at most 0.4, the longest bar is 0.4 of half.
            double max = 1;
            for (int i = 0; i < sectors.length(); i++) max = Math.max(max, Math.abs(sectors.optJSONObject(i).optDouble("pct")));
            for (int i = 0; i < sectors.length(); i++) {
                JSONObject sc = sectors.optJSONObject(i);
                double pct = sc.optDouble("pct");
                LinearLayout row = Ui.row(c);
                row.setPadding(0, Ui.dp(c, 7), 0, Ui.dp(c, 7));
                row.addView(Ui.tv(c, sc.optString("name"), 13, true, Ui.text(c)),
                    Ui.lp(Ui.dp(c, 112), ViewGroup.LayoutParams.WRAP_CONTENT));
                // Symmetric bar around a centre line
                FrameLayout track = new FrameLayout(c);
                track.setBackground(Ui.gradient(Ui.chipColor(c), Ui.chipColor(c), 6, c));
                View fill = new View(c);
                fill.setBackground(Ui.gradient(c.getColor(pct >= 0 ? R.color.up : R.color.down),
                    c.getColor(pct >= 0 ? R.color.up : R.color.down), 6, c));
                int half = Ui.dp(c, 70);
                // Width is half times the share of the largest move, plus 2 so a zero move still
                // shows a sliver: with max 2.5 and pct -1.25 the bar is half of 70dp, plus 2.
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                    (int) (half * Math.abs(pct) / max) + 2, Ui.dp(c, 10),
                    (pct >= 0 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
                // A positive bar starts half in from the left edge and grows right; a negative bar
                // sits END-aligned half in from the right edge and grows left.
                fp.leftMargin = pct >= 0 ? half : 0;
                fp.rightMargin = pct >= 0 ? 0 : half;
                track.addView(fill, fp);
                // Zero width plus weight 1 lets the track take whatever space the 112dp name and
                // 66dp value columns leave.
                row.addView(track, Ui.lp(0, Ui.dp(c, 12)));
                ((LinearLayout.LayoutParams) track.getLayoutParams()).weight = 1;
                TextView pv = Ui.tv(c, Ui.pct(pct), 13, true,
                    c.getColor(pct >= 0 ? R.color.up : R.color.down));
                pv.setGravity(Gravity.END);
                row.addView(pv, Ui.lp(Ui.dp(c, 66), ViewGroup.LayoutParams.WRAP_CONTENT));
                cc.addView(row);
            }
            card.addView(cc);
            box.addView(card, Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
        }

        // ---------- FII / DII ----------
        JSONObject fii = o.optJSONObject("fii");
        if (fii != null) {
            section(getString(R.string.m_flows));
            MaterialCardView fc = Ui.card(c);
            LinearLayout fcc = Ui.col(c);
            fcc.setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14));
            fcc.addView(Ui.tv(c, fii.optString("asOf") + " · cash market · ₹ crore", 12, false,
                Ui.muted(c)));
            // Each pair is a label and the JSON key it reads; the sign picks "+" or a minus sign
            // and the colour, and the magnitude is shown with no decimals, so -1234.5 reads as
            // minus ₹ with 1234.5 formatted at zero places.
            String[][] rows = {{"FII " + getString(R.string.m_net), "fii"}, {"DII " + getString(R.string.m_net), "dii"}};
            for (String[] r : rows) {
                double v = fii.optDouble(r[1]);
                LinearLayout lr = Ui.row(c);
                lr.setPadding(0, Ui.dp(c, 10), 0, 0);
                lr.addView(Ui.tv(c, r[0], 15, true, Ui.text(c)), Ui.weight(1));
                lr.addView(Ui.tv(c, (v >= 0 ? "+" : "−") + "₹" + Ui.inr(Math.abs(v), 0), 18, true,
                    c.getColor(v >= 0 ? R.color.up : R.color.down)));
                fcc.addView(lr);
            }
            fc.addView(fcc);
            box.addView(fc, Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
        }

        // Each list block is skipped when its array is missing or empty.
        list(getString(R.string.m_global), o.optJSONArray("global"));
        list(getString(R.string.m_assets), o.optJSONArray("assets"));

        // The disclaimer is always the last child, even when every block above is skipped.
        TextView dis = Ui.tv(c, getString(R.string.m_disclaimer), 11, false, Ui.muted(c));
        box.addView(dis, Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 18, 22, 18, 0));
    }

    /**
     * Builds a card with one tappable row per stock: symbol and an ellipsized one-line name on the
     * left, price and change pill on the right. The caller passes at most six rows.
     */
    private View stockCard(List<JSONObject> rows) {
        Context c = requireContext();
        MaterialCardView card = Ui.card(c);
        LinearLayout cc = Ui.col(c);
        cc.setPadding(Ui.dp(c, 14), Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6));
        for (JSONObject s : rows) {
            LinearLayout r = Ui.row(c);
            r.setPadding(0, Ui.dp(c, 9), 0, Ui.dp(c, 9));
            LinearLayout txt = Ui.col(c);
            txt.addView(Ui.tv(c, s.optString("s"), 14, true, Ui.text(c)));
            TextView nm = Ui.tv(c, s.optString("n"), 11, false, Ui.muted(c));
            nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
            txt.addView(nm);
            r.addView(txt, Ui.weight(1));
            LinearLayout pc = Ui.col(c);
            pc.setGravity(Gravity.END);
            pc.addView(Ui.tv(c, "₹" + Ui.inr(s.optDouble("p"), 2), 14, true, Ui.text(c)),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pc.addView(Ui.changePill(c, s.optDouble("c")),
                Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 3, 0, 0));
            r.addView(pc);
            String sym = s.optString("s"); String name = s.optString("n");
            r.setBackgroundResource(android.R.drawable.list_selector_background);
            // Unlike the heatmap, a row tap passes the real name from "n".
            r.setOnClickListener(v -> StockActivity.stock(requireContext(), sym, name));
            cc.addView(r);
        }
        card.addView(cc);
        return card;
    }

    /**
     * Appends a titled card of name, price and change rows, skipping null entries.
     */
    private void list(String title, JSONArray rows) {
        if (rows == null || rows.length() == 0) return;
        Context c = requireContext();
        section(title);
        MaterialCardView card = Ui.card(c);
        LinearLayout cc = Ui.col(c);
        cc.setPadding(Ui.dp(c, 14), Ui.dp(c, 6), Ui.dp(c, 14), Ui.dp(c, 6));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null) continue;
            LinearLayout r = Ui.row(c);
            r.setPadding(0, Ui.dp(c, 10), 0, Ui.dp(c, 10));
            r.addView(Ui.tv(c, o.optString("name"), 14, true, Ui.text(c)), Ui.weight(1));
            String unit = o.optString("unit");
            // Units starting with "US$" get "$", exactly "INR" gets "₹", and anything else gets no
            // prefix.
            String prefix = unit.startsWith("US$") ? "$" : unit.equals("INR") ? "₹" : "";
            // Prices below 10 show four decimals, so 3.21 becomes 3.2100; a NaN price compares
            // false and gets two.
            r.addView(Ui.tv(c, prefix + Ui.inr(o.optDouble("price"), o.optDouble("price") < 10 ? 4 : 2),
                14, false, Ui.text(c)), Ui.lp(c, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0));
            // Rows flagged "noPct" show no change pill.
            if (!o.optBoolean("noPct")) r.addView(Ui.changePill(c, o.optDouble("pct")));
            cc.addView(r);
        }
        card.addView(cc);
        box.addView(card, Ui.lp(c, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 16, 0));
    }
}
