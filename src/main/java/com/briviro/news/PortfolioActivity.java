/*
 * Searches stocks, records lots as a quantity and a buy price, and shows totals with gain or loss
 * for each lot. Holdings are a JSON array of {s, q, b} objects in the "portfolio" preference;
 * hold() parses it again on each use, and every add or remove rewrites the whole string. onResume
 * draws at once with buy prices standing in for missing quotes, then requests a quote per lot,
 * storing each result in px and redrawing when it arrives.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holdings kept on the device as JSON in preferences; each row is priced from the
 * quote endpoint when the screen resumes.
 */
public class PortfolioActivity extends ScreenActivity {

    /**
     * Latest price per symbol; it survives across resumes, so a symbol keeps its last price until
     * a new quote overwrites it.
     */
    private final Map<String, Double> px = new HashMap<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_portfolio), true);
        tb.getMenu().add(0, 1, 0, R.string.add_watch).setIcon(R.drawable.ic_check)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The single added item opens the search; the listener does not check which item was
        // tapped.
        tb.setOnMenuItemClickListener(i -> { search(); return true; });
    }

    @Override protected void onResume() {
        super.onResume();
        // Draws first so holdings show before any quote returns.
        render();
        JSONArray h = hold();
        // One request per lot, so a symbol held in two lots is fetched twice; each reply redraws
        // the whole list.
        for (int i = 0; i < h.length(); i++) {
            String sym = h.optJSONObject(i).optString("s");
            Api.get(Api.v1("quote?symbol=") + Api.enc(sym),
                    true, new Api.Cb() {
                @Override public void ok(JSONObject d, boolean c) {
                    px.put(sym, d.optDouble("price"));
                    render();
                }
                @Override public void err(String m) {}
            });
        }
    }

    private JSONArray hold() {
        // A missing preference yields "[]", and text that will not parse counts as no holdings
        // instead of throwing.
        try { return new JSONArray(Prefs.get("portfolio", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Works in two steps: the typed query goes to the stock search, and the results open a second
     * list dialog whose choice leads to addLot.
     */
    private void search() {
        EditText e = new EditText(this); e.setHint(R.string.search_stock); e.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle(R.string.menu_portfolio).setView(e)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.search_hint, (d, w) ->
                    Api.get(Api.v1("stocks?q=")
                            + Api.enc(e.getText().toString().trim()), false, new Api.Cb() {
                        @Override public void ok(JSONObject dd, boolean c) {
                            JSONArray items = dd.optJSONArray("items");
                            // With no results or no items array, no dialog opens.
                            if (items == null || items.length() == 0) return;
                            String[] names = new String[items.length()];
                            for (int i = 0; i < names.length; i++)
                                names[i] = items.optJSONObject(i).optString("s") + " · "
                                        + items.optJSONObject(i).optString("n");
                            new AlertDialog.Builder(PortfolioActivity.this)
                                    .setItems(names, (dlg, which) ->
                                        addLot(items.optJSONObject(which).optString("s"))).show();
                        }
                        @Override public void err(String m) {}
                    })).show();
    }

    private void addLot(String sym) {
        LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        EditText q = new EditText(this);
        EditText b = new EditText(this);
        q.setHint("Quantity");
        b.setHint("Buy price ₹");
        // Both fields accept decimal numbers; b copies the input type of q.
        q.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        b.setInputType(q.getInputType());
        box.addView(q); box.addView(b);
        new AlertDialog.Builder(this).setTitle(sym).setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.done, (d, w) -> {
                    try {
                        // Empty or non-numeric text makes parseDouble throw, which the catch turns
                        // into a failure toast; zero or negative values return without saving or
                        // any message.
                        double qty = Double.parseDouble(q.getText().toString());
                        double buy = Double.parseDouble(b.getText().toString());
                        if (qty <= 0 || buy <= 0) return;
                        JSONArray h = hold();
                        // A new lot is appended and never merged with an existing lot of the same
                        // symbol, then the whole array is stored again.
                        h.put(new JSONObject().put("s", sym).put("q", qty).put("b", buy));
                        Prefs.put("portfolio", h.toString());
                        // Going through onResume redraws and also requests a quote for the new
                        // symbol.
                        onResume();
                    } catch (Exception ex) { Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show(); }
                }).show();
    }

    private void render() {
        body.removeAllViews();
        JSONArray h = hold();
        // Invested sums q*b; value uses the quote when one is known and b otherwise, so an
        // unpriced lot adds no P/L. For 10 shares bought at 100 with a quote of 110, invested is
        // 1000, value 1100 and P/L +100.
        double invested = 0, value = 0;
        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.optJSONObject(i);
            invested += o.optDouble("q") * o.optDouble("b");
            Double p = px.get(o.optString("s"));
            value += o.optDouble("q") * (p != null ? p : o.optDouble("b"));
        }
        /** Summary: invested, current value and P/L. */
        LinearLayout sum = Ui.row(this); sum.setWeightSum(3);
        sum.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), 0);
        double pl = value - invested;
        // The sign is written separately and the absolute value is formatted, so a loss of 250
        // shows a minus sign followed by ₹250.
        String[][] cells = { { "₹" + Ui.inr(invested, 0), "Invested" },
                { "₹" + Ui.inr(value, 0), "Current" },
                { (pl >= 0 ? "+" : "−") + "₹" + Ui.inr(Math.abs(pl), 0), "P/L" } };
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            cell.addView(Ui.tv(this, cells[i][0], 16, true,
                    i == 2 ? getColor(pl >= 0 ? R.color.up : R.color.down) : Ui.text(this)));
            cell.addView(Ui.tv(this, cells[i][1], 11, false, Ui.muted(this)));
            MaterialCardView c = Ui.card(this); c.addView(cell);
            LinearLayout.LayoutParams lp = Ui.lp(this, 0, WRAP_CONTENT, 4, 0, 4, 0);
            lp.weight = 1; sum.addView(c, lp);
        }
        body.addView(sum);

        for (int i = 0; i < h.length(); i++) {
            JSONObject o = h.optJSONObject(i);
            Double p = px.get(o.optString("s"));
            // Without a quote, P/L is 0, the price shows "…" and the P/L line is left out.
            double pnl = p == null ? 0 : (p - o.optDouble("b")) * o.optDouble("q");
            LinearLayout row = Ui.row(this);
            row.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
            LinearLayout left = Ui.col(this);
            left.addView(Ui.tv(this, o.optString("s"), 16, true, Ui.text(this)));
            left.addView(Ui.tv(this, o.optDouble("q") + " × ₹" + Ui.inr(o.optDouble("b"), 2),
                    12, false, Ui.muted(this)));
            row.addView(left, Ui.weight(1));
            LinearLayout right = Ui.col(this); right.setGravity(Gravity.END);
            right.addView(Ui.tv(this, p == null ? "…" : "₹" + Ui.inr(p, 2),
                    15, true, Ui.text(this)));
            if (p != null) right.addView(Ui.tv(this,
                    (pnl >= 0 ? "+" : "−") + "₹" + Ui.inr(Math.abs(pnl), 0),
                    13, true, getColor(pnl >= 0 ? R.color.up : R.color.down)));
            row.addView(right);
            row.setOnClickListener(x -> StockActivity.stock(this, o.optString("s"), o.optString("s")));
            // The lambda below needs an effectively final copy of the loop index.
            int idx = i;
            // Long press removes this holding.
            row.setOnLongClickListener(x -> {
                JSONArray nh = new JSONArray();
                JSONArray cur = hold();
                // Removal reads the array fresh and copies every entry except the one at the index
                // this row had when it was drawn, then stores and redraws.
                for (int k = 0; k < cur.length(); k++) if (k != idx) nh.put(cur.opt(k));
                Prefs.put("portfolio", nh.toString()); render(); return true;
            });
            body.addView(row);
        }
        // An empty portfolio shows the watch_empty message in place of rows.
        if (h.length() == 0) {
            TextView v = Ui.tv(this, getString(R.string.watch_empty), 15, false, Ui.muted(this));
            v.setGravity(Gravity.CENTER); v.setPadding(Ui.dp(this, 32), Ui.dp(this, 48), Ui.dp(this, 32), 0);
            body.addView(v);
        }
        body.addView(Ui.tv(this, "Stays on this phone. Prices are delayed. Not investment advice.",
                11, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 16, 20, 0));
    }
}
