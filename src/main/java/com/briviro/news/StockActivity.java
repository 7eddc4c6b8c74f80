/*
 * Shows a price screen for either a quote symbol or an index slug; the static stock and index
 * launchers pack these into the intent. onCreate builds the price text, chart, range toggle and
 * stats column, then star, loadQuote and loadChart fill them from Api replies. The chart symbol
 * comes from the "y" extra, else from symbol plus ".NS", else from the quote reply's "y" field,
 * and loadChart does nothing while it is still null. The selected range is shared by the scrub
 * listener, the chart request and the chart reply. The toolbar menu toggles the watchlist entry or
 * opens the alert dialog, which rewrites the stored price alerts and calls Scheduler.sync.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stock / index detail — price, range chart with scrub, a stats grid, watchlist star and
 *  price-alert setting. One activity serves both: a quote symbol, or an index slug. */
public class StockActivity extends ScreenActivity {

    /**
     * RANGES and LABEL are parallel: index i gives both the request value and the button text, and
     * button id 1000 + i maps back to i.
     */
    private static final String[] RANGES = {"1d", "5d", "1mo", "6mo", "1y", "5y"};
    private static final String[] LABEL = {"1D", "5D", "1M", "6M", "1Y", "5Y"};

    private String symbol, slug, name, chartSymbol;
    private String range = "1d";
    /**
     * Latest quote price, shown in the alert dialog title; it stays 0 until a quote reply arrives.
     */
    private double last;

    private TextView price, chg, scrubTxt;
    private LineChartView chart;
    private LinearLayout stats;

    static void stock(Context c, String symbol, String name) {
        c.startActivity(new Intent(c, StockActivity.class)
                .putExtra("symbol", symbol).putExtra("name", name));
    }

    static void index(Context c, String slug, String name, String ys) {
        c.startActivity(new Intent(c, StockActivity.class)
                .putExtra("slug", slug).putExtra("name", name).putExtra("y", ys));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        symbol = getIntent().getStringExtra("symbol");
        slug = getIntent().getStringExtra("slug");
        name = getIntent().getStringExtra("name");
        chartSymbol = getIntent().getStringExtra("y");
        // A stock opened without a "y" extra charts symbol + ".NS"; an index opened without one
        // stays null here until the quote reply supplies it.
        if (chartSymbol == null && symbol != null) chartSymbol = symbol + ".NS";
        screen(name != null ? name : "", true);

        tb.inflateMenu(R.menu.stock);
        tb.setOnMenuItemClickListener(i -> {
            if (i.getItemId() == R.id.s_watch && symbol != null) {
                // toggleWatch returns the new state, which is pushed through Auth before star()
                // redraws the icon; slug-only screens cannot be watched.
                boolean now = Prefs.toggleWatch(symbol, name, chartSymbol);
                Auth.pushWatch(symbol, now);
                star();
            } else if (i.getItemId() == R.id.s_alert) alert();
            return true;
        });

        // price block
        price = Ui.tv(this, "—", 34, true, Ui.text(this));
        body.addView(price, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 10, 20, 0));
        chg = Ui.tv(this, "", 15, true, Ui.muted(this));
        body.addView(chg, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 0, 20, 8));
        scrubTxt = Ui.tv(this, " ", 12, false, Ui.muted(this));
        body.addView(scrubTxt, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 0, 20, 0));

        chart = new LineChartView(this);
        body.addView(chart, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 8, 0, 8, 0));
        // The listener gets a point index and whether the finger is down; on the 1d range the
        // scrub line shows the time of day, otherwise the date, and lifting blanks it to a single
        // space so the line keeps its height.
        chart.listener = (i, down) -> {
            if (down) {
                scrubTxt.setText("₹" + Ui.inr(chart.valueAt(i), 2) + "  ·  "
                        + DateFormat.format(range.equals("1d") ? "h:mm a" : "d MMM yyyy",
                        chart.timeAt(i)));
            } else scrubTxt.setText(" ");
        };

        MaterialButtonToggleGroup tog = new MaterialButtonToggleGroup(this);
        tog.setSingleSelection(true);
        tog.setSelectionRequired(true);
        for (int i = 0; i < RANGES.length; i++) {
            MaterialButton mb = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            mb.setText(LABEL[i]);
            // Ids 1000 to 1005 let the checked listener recover the range, e.g. id 1002 gives
            // RANGES[2] = "1mo".
            mb.setId(1000 + i);
            mb.setInsetTop(0);
            mb.setInsetBottom(0);
            mb.setMinWidth(0);
            mb.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            tog.addView(mb, new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1));
        }
        // Checked before the listener is attached, so this first selection fires no loadChart;
        // onCreate loads the 1d chart itself.
        tog.check(1000);
        tog.addOnButtonCheckedListener((g, id, on) -> {
            // Switching buttons also reports the old one unchecked; only the newly checked one
            // triggers a load.
            if (on) {
                range = RANGES[id - 1000];
                loadChart();
            }
        });
        body.addView(tog, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 8, 16, 8));

        stats = Ui.col(this);
        body.addView(stats);

        star();
        loadQuote();
        loadChart();
    }

    private void star() {
        MenuItem mi = tb.getMenu().findItem(R.id.s_watch);
        // The menu item may be absent, in which case there is no star to update.
        if (mi == null) return;
        mi.setVisible(symbol != null);
        mi.setIcon(symbol != null && Prefs.inWatch(symbol)
                ? R.drawable.ic_star : R.drawable.ic_star_border);
    }

    private void loadQuote() {
        // The quote is asked for by symbol when there is one, otherwise by slug.
        String url = Api.v1("quote?")
                + (symbol != null ? "symbol=" + Api.enc(symbol) : "slug=" + Api.enc(slug));
        Api.get(url, true, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean stale) {
                // optDouble yields NaN when the field is missing, so last can be NaN as well as 0.
                last = j.optDouble("price");
                tb.setTitle(j.optString("name", name));
                price.setText("₹" + Ui.inr(last, 2));
                double pct = j.optDouble("pct"), ch = j.optDouble("change");
                chg.setText((ch >= 0 ? "+" : "") + Ui.inr(ch, 2) + "  (" + Ui.pct(pct) + ")");
                chg.setTextColor(getColor(pct >= 0 ? R.color.up : R.color.down));
                // Only fills chartSymbol when neither extra supplied one.
                if (chartSymbol == null) chartSymbol = j.optString("y", null);
                stats(j);
            }
            @Override
            public void err(String e) {
                price.setText("—");
                chg.setText(e);
            }
        });
    }

    /** One stats row: label left, value right. */
    private void row(String label, String value) {
        // A null value skips the row, so missing fields simply leave no line.
        if (value == null) return;
        LinearLayout r = Ui.row(this);
        r.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        r.addView(Ui.tv(this, label, 14, false, Ui.muted(this)), Ui.weight(1));
        r.addView(Ui.tv(this, value, 14, true, Ui.text(this)));
        stats.addView(r);
    }

    private String rupees(JSONObject j, String k) {
        // Null when the key is absent or JSON null, which row() then skips.
        return j.isNull(k) || !j.has(k) ? null : "₹" + Ui.inr(j.optDouble(k), 2);
    }

    private void stats(JSONObject j) {
        // Cleared first so a later call rebuilds the list instead of stacking rows.
        stats.removeAllViews();
        row(getString(R.string.stat_open), rupees(j, "open"));
        row(getString(R.string.stat_high), rupees(j, "high"));
        row(getString(R.string.stat_low), rupees(j, "low"));
        row(getString(R.string.stat_prev), rupees(j, "prev"));
        row(getString(R.string.stat_52h), rupees(j, "w52h"));
        row(getString(R.string.stat_52l), rupees(j, "w52l"));
        if (!j.isNull("iv") && j.has("iv"))
            row(getString(R.string.stat_iv), Ui.inr(j.optDouble("iv"), 1) + "%");
        if (!j.isNull("vol") && j.has("vol"))
            row(getString(R.string.stat_vol), Ui.fmt(j.optDouble("vol"), 0));
        // optString returns an empty string for a missing key, so the sector row is skipped then.
        if (!j.optString("sector").isEmpty())
            row(getString(R.string.stat_sector), j.optString("sector"));
    }

    private void loadChart() {
        if (chartSymbol == null) return;
        // A reply for a range that is no longer selected is dropped.
        final String asked = range;
        Api.get(Api.base() + "/api/markets/chart?symbol="
                + Api.enc(chartSymbol) + "&range=" + range, true, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean stale) {
                JSONArray t = j.optJSONArray("t"), c = j.optJSONArray("c");
                // If the user picks 5D while the 1D request is pending, the 1D reply no longer
                // matches range and is dropped.
                if (t == null || c == null || !asked.equals(range)) return;
                // Array sizes follow the close list; a shorter time list yields 0 from optLong for
                // the extra points.
                double[] vs = new double[c.length()];
                long[] ts = new long[c.length()];
                for (int i = 0; i < vs.length; i++) {
                    vs[i] = c.optDouble(i);
                    ts[i] = t.optLong(i);
                }
                // Only the 1d chart gets the previous close as a baseline; every other range
                // passes NaN.
                chart.set(vs, ts, range.equals("1d") ? j.optDouble("prev", Double.NaN) : Double.NaN, "₹");
            }
            @Override
            public void err(String e) {
                // The error text appears only if the failed range is still selected.
                if (asked.equals(range)) scrubTxt.setText(getString(R.string.chart_na));
            }
        });
    }

    /** Price alert dialog: stores one above/below rule per symbol and turns alerts on. */
    private void alert() {
        // Index alerts are keyed by slug, stock alerts by symbol.
        String sym = symbol != null ? symbol : slug;
        if (sym == null) return;
        LinearLayout box = Ui.col(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        EditText above = new EditText(this), below = new EditText(this);
        above.setHint(getString(R.string.alert_above));
        below.setHint(getString(R.string.alert_below));
        above.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        below.setInputType(above.getInputType());
        box.addView(above);
        box.addView(below);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.set_alert) + " · ₹" + Ui.inr(last, 2))
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (d, w) -> {
                    try {
                        // An empty field counts as 0, meaning no bound on that side; non-numeric
                        // text throws and reaches the catch.
                        double a = above.getText().length() > 0 ? Double.parseDouble(above.getText().toString()) : 0;
                        double bl = below.getText().length() > 0 ? Double.parseDouble(below.getText().toString()) : 0;
                        // With neither bound above zero the dialog closes without saving.
                        if (a <= 0 && bl <= 0) return;
                        // With stored rules for A and B, saving B keeps A and then appends the new
                        // B rule.
                        JSONArray all = Prefs.priceAlerts(), kept = new JSONArray();
                        for (int i = 0; i < all.length(); i++)            // one rule per symbol
                            if (!sym.equals(all.optJSONObject(i).optString("s"))) kept.put(all.opt(i));
                        kept.put(new JSONObject().put("s", sym)
                                .put("n", name != null ? name : sym)
                                .put("above", a).put("below", bl));
                        Prefs.putPriceAlerts(kept);
                        // Turning alerts on for the first time also records the current time as
                        // the last breaking timestamp.
                        if (!Prefs.alerts()) {
                            Prefs.setAlerts(true);
                            Prefs.setLastBreaking(System.currentTimeMillis());
                        }
                        // Runs only after the list is stored, so the scheduler sees the new rule.
                        Scheduler.sync(this);
                        Toast.makeText(this, R.string.alert_saved, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any failure before putPriceAlerts, such as a parse error, leaves the
                        // stored rules unchanged.
                        Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }
}
