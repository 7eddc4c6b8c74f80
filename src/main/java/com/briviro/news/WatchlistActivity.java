package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Watched symbols with their quotes, and the price alerts; both editable here. */
public class WatchlistActivity extends ScreenActivity {
    /** Latest quote per symbol, kept only in memory. */
    private final Map<String, JSONObject> quotes = new HashMap<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.watchlist), true);
        tb.getMenu().add(0, 1, 0, R.string.add_watch).setIcon(R.drawable.ic_plus)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        tb.setOnMenuItemClickListener(i -> { search(); return true; });
    }

    /** Redraws and requotes on every resume, so a star changed on a stock page shows here. */
    @Override protected void onResume() {
        super.onResume();
        render();
        JSONArray w = Prefs.watchlist();
        for (int i = 0; i < w.length(); i++) quote(w.optJSONObject(i).optString("s"));
    }

    private void quote(String sym) {
        Api.get(Api.v1("quote?symbol=" + Api.enc(sym)), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) { quotes.put(sym, d); render(); }
            @Override public void err(String m) {}
        });
    }

    /** Same search as the portfolio: /stocks?q=, then a pick adds the symbol. */
    private void search() {
        searchStock(this, R.string.add_watch, it -> {
            String sym = it.optString("s");
            // Picking a symbol already watched leaves it watched.
            if (Prefs.inWatch(sym)) return;
            Prefs.toggleWatch(sym, it.optString("n"), sym + ".NS");
            Auth.pushWatch(sym, true);
            render(); quote(sym);
        });
    }

    /** A stock search like the portfolio's (/stocks?q=, then a list to pick from); Compare uses it too. */
    static void searchStock(android.app.Activity a, int title, java.util.function.Consumer<JSONObject> picked) {
        EditText e = new EditText(a); e.setHint(R.string.search_stock); e.setSingleLine(true);
        new AlertDialog.Builder(a).setTitle(title).setView(e)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.search_short, (d, w) ->
                    Api.get(Api.v1("stocks?q=" + Api.enc(e.getText().toString().trim())), false, new Api.Cb() {
                        @Override public void ok(JSONObject dd, boolean c) {
                            JSONArray items = dd.optJSONArray("items");
                            if (items == null || items.length() == 0) return;
                            String[] names = new String[items.length()];
                            for (int i = 0; i < names.length; i++)
                                names[i] = items.optJSONObject(i).optString("s") + " · " + items.optJSONObject(i).optString("n");
                            new AlertDialog.Builder(a).setItems(names, (dlg, k) -> picked.accept(items.optJSONObject(k))).show();
                        }
                        @Override public void err(String m) {}
                    })).show();
    }

    private ImageView trash(Runnable r) {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.ic_trash);
        iv.setColorFilter(Ui.muted(this));
        iv.setContentDescription(getString(R.string.remove_watch));
        iv.setOnClickListener(v -> { r.run(); render(); });
        return iv;
    }

    private void render() {
        body.removeAllViews();
        JSONArray w = Prefs.watchlist();
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.optJSONObject(i);
            String sym = o.optString("s");
            JSONObject q = quotes.get(sym);
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            LinearLayout left = Ui.col(this);
            left.addView(Ui.tv(this, sym, 16, true, Ui.text(this)));
            left.addView(Ui.tv(this, o.optString("n"), 12, false, Ui.muted(this)));
            row.addView(left, Ui.weight(1));
            LinearLayout right = Ui.col(this); right.setGravity(Gravity.END);
            right.addView(Ui.tv(this, q == null ? "…" : "₹" + Ui.inr(q.optDouble("price"), 2), 15, true, Ui.text(this)));
            if (q != null) right.addView(Ui.changePill(this, q.optDouble("pct")));
            row.addView(right);
            row.addView(trash(() -> { Prefs.toggleWatch(sym, o.optString("n"), o.optString("y")); Auth.pushWatch(sym, false); }),
                    Ui.lp(this, Ui.dp(this, 22), Ui.dp(this, 22), 14, 0, 0, 0));
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.setOnClickListener(v -> StockActivity.stock(this, sym, o.optString("n")));
            body.addView(row);
        }
        if (w.length() == 0) {
            TextView v = Ui.tv(this, getString(R.string.watch_empty), 15, false, Ui.muted(this));
            v.setGravity(Gravity.CENTER); v.setPadding(Ui.dp(this, 32), Ui.dp(this, 40), Ui.dp(this, 32), 0);
            body.addView(v);
        }

        body.addView(SettingsUi.header(this, getString(R.string.n_price)));
        body.addView(Ui.tv(this, getString(R.string.n_price_desc), 13, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 0, 20, 6));
        JSONArray a = Prefs.priceAlerts();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            String lv = (o.optDouble("above") > 0 ? getString(R.string.alert_above) + " ₹" + Ui.inr(o.optDouble("above"), 2) : "")
                    + (o.optDouble("above") > 0 && o.optDouble("below") > 0 ? "  ·  " : "")
                    + (o.optDouble("below") > 0 ? getString(R.string.alert_below) + " ₹" + Ui.inr(o.optDouble("below"), 2) : "");
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
            LinearLayout left = Ui.col(this);
            left.addView(Ui.tv(this, o.optString("n"), 15, true, Ui.text(this)));
            left.addView(Ui.tv(this, lv, 12, false, Ui.muted(this)));
            row.addView(left, Ui.weight(1));
            String key = o.optString("s");
            // Drops the rule for this key, then lets the scheduler stop the price monitor when none
            // is left.
            row.addView(trash(() -> {
                JSONArray all = Prefs.priceAlerts(), kept = new JSONArray();
                for (int k = 0; k < all.length(); k++) if (!key.equals(all.optJSONObject(k).optString("s"))) kept.put(all.opt(k));
                Prefs.putPriceAlerts(kept);
                Scheduler.sync(this);
            }), Ui.lp(this, Ui.dp(this, 22), Ui.dp(this, 22), 14, 0, 0, 0));
            body.addView(row);
        }
    }
}
