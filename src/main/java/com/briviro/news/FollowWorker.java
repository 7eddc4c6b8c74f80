/*
 * Background job that posts up to three new-story notifications for followed topics. It fetches
 * the two newest items per "topic:" follow and notifies the first unseen story newer than the
 * stored checkpoint. It then saves the current time as the next checkpoint. Every return path
 * reports success.
 */
package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowWorker extends Worker {
    public FollowWorker(Context context, WorkerParameters params) { super(context, params); }

    @Override public Result doWork() {
        Context c = getApplicationContext();
        // Both are initialized with the application context before any read, since the worker runs
        // on its own.
        Prefs.init(c);
        Api.init(c);
        if (!Prefs.alerts() || !Prefs.bool("n_follow", true)) return Result.success();
        List<String> follows = Prefs.list("follows");
        if (follows.isEmpty()) return Result.success();
        long lastCheck = Prefs.lng("last_follow", 0);
        long now = System.currentTimeMillis();
        // On the first run only the time is stored, so stories older than that never trigger
        // alerts.
        if (lastCheck == 0) { Prefs.putLng("last_follow", now); return Result.success(); }

        String base = Api.base();
        int sent = 0;
        for (String follow : follows) {
            // After three notifications the remaining follows are skipped.
            if (!follow.startsWith("topic:") || sent >= 3) continue;
            String cat = follow.substring("topic:".length());
            JSONObject json = Api.getSync(base + "/api/app/v1/feed?cat=" + Api.enc(cat) + "&n=2");
            JSONArray items = json == null ? null : json.optJSONArray("items");
            if (items == null) continue;
            for (int i = 0; i < items.length(); i++) {
                Story story = Story.from(items.optJSONObject(i));
                if (story.ts > lastCheck && !Prefs.notified(story.id)) {
                    // Notification id is the story id modulo one million, e.g. 12345678 gives
                    // 345678, keeping it in int range.
                    Notifier.show(c, Notifier.BRIEFING, (int) (story.id % 1000000), story.cat + ": " + story.title,
                            story.ex, story.id, base, null, null);
                    Prefs.markNotified(story.id);
                    sent++;
                    // At most one story per topic per run.
                    break;
                }
            }
        }
        // Advances the checkpoint even when some topic fetches returned nothing.
        Prefs.putLng("last_follow", now);
        return Result.success();
    }
}
