package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts the day's briefing with its top headlines, then schedules the next day's. */
public class BriefingWorker extends Worker {
    public BriefingWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        Prefs.init(c);
        Api.init(c);
        if (!Prefs.alerts() || !Prefs.bool("n_briefing", false)) return Result.success();
        JSONObject js = Api.getSync(Api.v1("briefing"));
        if (js == null) return Result.retry();
        JSONArray top = js.optJSONArray("top");
        List<String> lines = new ArrayList<>();
        for (int i = 0; top != null && i < Math.min(5, top.length()); i++) lines.add(top.optJSONObject(i).optString("title"));
        Notifier.show(c, Notifier.BRIEFING, 7001, c.getString(R.string.n_briefing),
                lines.isEmpty() ? null : lines.get(0), 0L, null, "briefing", lines);
        // The request is one-time, so each run enqueues the next day's.
        Scheduler.scheduleBriefing(c);
        return Result.success();
    }
}
