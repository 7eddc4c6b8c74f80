package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts stories newer than the last breaking check from the chosen sections (all when none). */
public class BreakingWorker extends Worker {
    public BreakingWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        Prefs.init(c);
        Api.init(c);
        if (!Prefs.alerts() || !Prefs.bool("n_breaking", true)) return Result.success();
        long last = Prefs.lastBreaking(), now = System.currentTimeMillis();
        List<String> cats = Prefs.list("n_cats");
        // No chosen section means all of them: the Top feed.
        if (cats.isEmpty()) cats.add("top");
        String base = Api.base();
        for (String cat : cats) {
            JSONObject js = Api.getSync(Api.v1("feed?cat=" + Api.enc(cat) + "&n=10"));
            JSONArray items = js == null ? null : js.optJSONArray("items");
            // last_breaking stays, so a failed fetch misses no story; those posted stay marked.
            if (items == null) return Result.retry();
            for (int i = 0; i < items.length(); i++) {
                Story s = Story.from(items.optJSONObject(i));
                if (s.ts <= last || Prefs.notified(s.id)) continue;
                Notifier.show(c, Notifier.BREAKING, (int) (s.id % 1000000), s.title, s.ex, s.id, base, null, null);
                Prefs.markNotified(s.id);
            }
        }
        // Times in ms, like every other writer of last_breaking.
        Prefs.setLastBreaking(now);
        return Result.success();
    }
}
