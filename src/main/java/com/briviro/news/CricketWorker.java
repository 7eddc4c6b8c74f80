package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts once when a match of the chosen teams (all when none) goes live and once when it ends. */
public class CricketWorker extends Worker {
    public CricketWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        Prefs.init(c);
        Api.init(c);
        if (!Prefs.alerts() || !Prefs.bool("n_cricket", false)) return Result.success();
        JSONObject js = Api.getSync(Api.v1("cricket"));
        JSONArray ms = js == null ? null : js.optJSONArray("matches");
        if (ms == null) return Result.retry();
        List<String> teams = Prefs.list("n_teams");
        // "live:<id>" / "end:<id>" of listed matches already seen; the first run only records them.
        boolean first = Prefs.get("cricket_seen", "").isEmpty();
        List<String> seen = Prefs.list("cricket_seen"), next = new ArrayList<>();
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.optJSONObject(i);
            if (m == null) continue;
            JSONArray ts = m.optJSONArray("teams");
            boolean mine = teams.isEmpty();
            for (int j = 0; ts != null && j < ts.length(); j++) mine |= teams.contains(ts.optString(j));
            String id = m.optString("id"), key = m.optBoolean("ended") ? "end:" + id : m.optBoolean("live") ? "live:" + id : null;
            // Keys of every listed match are kept, chosen or not, so neither a pause in play nor a
            // newly chosen team posts an old event.
            for (String k : new String[]{"live:" + id, "end:" + id}) if (k.equals(key) || seen.contains(k)) next.add(k);
            if (!mine || key == null || first || seen.contains(key)) continue;
            // One notification per match: the result replaces the live alert.
            Notifier.show(c, Notifier.CRICKET, 8000 + Math.abs(id.hashCode()) % 900,
                    (key.startsWith("end:") ? "🏏 Result: " : "🏏 Live: ") + m.optString("name"),
                    m.optString("status"), 0L, null, "cricket", null);
        }
        Prefs.putList("cricket_seen", next);
        return Result.success();
    }
}
