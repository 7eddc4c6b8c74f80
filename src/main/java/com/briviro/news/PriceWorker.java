package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the user's saved price alerts against the latest markets snapshot and
 * notifies when a price crosses a saved level. A triggered alert is removed from
 * the local list (one-shot). Nothing is checked while markets are closed.
 */
public class PriceWorker extends Worker {
    /**
     * WorkManager creates the worker through this two-argument constructor.
     */
    public PriceWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        JSONArray alerts = Prefs.priceAlerts();
        // Opted out, or nothing saved locally — skip the network entirely.
        if (!Prefs.alerts() || alerts.length() == 0) return Result.success();

        // Blocks the thread. Worker.doWork already runs off the main thread.
        JSONObject js = Api.getSync(Api.v1("markets"));
        if (js == null) return Result.retry();                 // network error → retry
        if (!js.optBoolean("open")) return Result.success();   // markets closed — don't ping

        // Live prices for every symbol the market endpoint returns (stocks + indices).
        Map<String, Double> live = new HashMap<>();
        JSONArray stocks = js.optJSONArray("stocks");
        JSONArray idx = js.optJSONArray("idx");
        if (stocks != null) for (int i = 0; i < stocks.length(); i++)
            live.put(stocks.optJSONObject(i).optString("s"), stocks.optJSONObject(i).optDouble("p"));
        // Indices are read after stocks, so an index slug equal to a stock symbol overwrites that
        // stock's price.
        if (idx != null) for (int i = 0; i < idx.length(); i++)
            live.put(idx.optJSONObject(i).optString("slug"), idx.optJSONObject(i).optDouble("price"));

        try {
            JSONArray keep = new JSONArray();   // alerts that have not triggered yet
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                Double px = live.get(a.optString("s"));
                if (px == null) { keep.put(a); continue; }       // no live price yet — keep waiting
                // Absolute price levels; 0 means the level is not set.
                double above = a.optDouble("above", 0), below = a.optDouble("below", 0);
                // Both comparisons are inclusive. When both levels are hit, the "above" wording is
                // used.
                boolean up = above > 0 && px >= above;
                boolean down = below > 0 && px <= below;
                if (!up && !down) { keep.put(a); continue; }

                // The id comes from the symbol's hash, so repeat alerts for the same symbol reuse
                // one notification id.
                int id = 9000 + (Math.abs(a.optString("s").hashCode()) % 900);
                String title = (up ? "📈 " : "📉 ") + a.optString("n") + " ₹" + Ui.inr(px, 2);
                String sub = up ? ("Crossed above ₹" + Ui.inr(above, 2)) : ("Fell below ₹" + Ui.inr(below, 2));
                Notifier.show(ctx, Notifier.PRICE, id, title, sub, 0, null, "markets", null);
                // Triggered → drop (one-shot) and continue with the rest.
            }
            // Saved only after the whole loop. A failure mid-loop saves nothing, so the retry
            // checks every alert again.
            Prefs.putPriceAlerts(keep);
            // Nothing left to watch — resync the scheduled work.
            if (keep.length() == 0) Scheduler.sync(ctx);
        } catch (Exception e) {
            return Result.retry();
        }
        return Result.success();
    }
}
