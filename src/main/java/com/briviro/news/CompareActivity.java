package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The % change of up to three symbols over one range, on one chart. */
public class CompareActivity extends ScreenActivity {
    private static final String[] RANGES = {"1d", "5d", "1mo", "6mo", "1y", "5y"};
    private static final String[] LABEL = {"1D", "5D", "1M", "6M", "1Y", "5Y"};

    /** Each entry {chart symbol, label}; the chart keeps three distinct colours, so three at most. */
    private final List<String[]> syms = new ArrayList<>();
    private double[][] series = new double[0][];
    private String range = "1mo";
    private MultiLineView chart;
    private LinearLayout legend;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_compare), true);
        tb.getMenu().add(0, 1, 0, R.string.search_stock).setIcon(R.drawable.ic_plus)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        tb.setOnMenuItemClickListener(i -> { search(); return true; });
        // Starts from the first watched symbols.
        JSONArray w = Prefs.watchlist();
        for (int i = 0; i < Math.min(3, w.length()); i++)
            syms.add(new String[]{w.optJSONObject(i).optString("y"), w.optJSONObject(i).optString("s")});

        ChipGroup cg = new ChipGroup(this);
        cg.setSingleSelection(true);
        cg.setSelectionRequired(true);
        for (int i = 0; i < RANGES.length; i++) {
            Chip c = new Chip(this);
            c.setText(LABEL[i]);
            c.setCheckable(true);
            c.setChecked(RANGES[i].equals(range));
            String r = RANGES[i];
            c.setOnClickListener(v -> { if (!r.equals(range)) { range = r; load(); } });
            cg.addView(c);
        }
        body.addView(cg, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 4, 16, 4));
        chart = new MultiLineView(this);
        body.addView(chart, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 8, 8, 8, 8));
        legend = Ui.col(this);
        body.addView(legend);
        load();
    }

    private void search() {
        WatchlistActivity.searchStock(this, R.string.menu_compare, it -> {
            String sym = it.optString("s");
            for (String[] x : syms) if (x[1].equals(sym)) return;
            // A fourth symbol replaces the oldest.
            if (syms.size() == 3) syms.remove(0);
            syms.add(new String[]{sym + ".NS", sym});
            load();
        });
    }

    /** Fetches every symbol's chart for the range; replies for an older range or list are dropped. */
    private void load() {
        series = new double[syms.size()][];
        chart.set(series);
        legend();
        final double[][] mine = series;
        for (int i = 0; i < syms.size(); i++) {
            final int k = i;
            Api.get(Api.base() + "/api/markets/chart?symbol=" + Api.enc(syms.get(i)[0]) + "&range=" + range, true, new Api.Cb() {
                @Override public void ok(JSONObject j, boolean c) {
                    JSONArray cl = j.optJSONArray("c");
                    if (mine != series || cl == null) return;
                    // Rebased to the first close: each point is its % change from the range's start.
                    double first = Double.NaN;
                    double[] v = new double[cl.length()];
                    for (int n = 0; n < v.length; n++) {
                        double x = cl.optDouble(n);
                        if (Double.isNaN(first) && !Double.isNaN(x)) first = x;
                        v[n] = Double.isNaN(x) ? (n > 0 ? v[n - 1] : 0) : (x / first - 1) * 100;
                    }
                    series[k] = v;
                    chart.set(series);
                    legend();
                }
                @Override public void err(String m) {}
            });
        }
    }

    /** One line per symbol in its chart colour with the change over the range; a tap removes it. */
    private void legend() {
        legend.removeAllViews();
        for (int i = 0; i < syms.size(); i++) {
            double[] v = series[i];
            String[] x = syms.get(i);
            TextView t = Ui.tv(this, "●  " + x[1] + (v == null || v.length == 0 ? "" : "   " + Ui.pct(v[v.length - 1])),
                    15, true, chart.color(i));
            t.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
            t.setOnClickListener(vw -> { syms.remove(x); load(); });
            legend.addView(t);
        }
    }
}
