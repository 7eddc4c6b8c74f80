package com.briviro.news;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Chooses and enqueues the background monitors that match the user's enabled
 * alerts. Each monitor is an independent unique WorkManager unit.
 * {@link #sync(Context)} enables or cancels every monitor to match the
 * current prefs. The periodic monitors poll every 15–60 min and require a
 * connected network.
 */
final class Scheduler {
    /**
     * Static helpers only; never instantiated.
     */
    private Scheduler() {}

    /**
     * Shared by every monitor and the briefing, so none of them runs without a connected network.
     */
    private static Constraints net() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** Enable/disable every monitor to match current prefs. Safe to call any time. */
    static void sync(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        // Master switch: when off, every monitor and the briefing are cancelled whatever their own
        // prefs say.
        boolean alerts = Prefs.alerts();

        periodic(wm, "breaking", BreakingWorker.class, 15,
                alerts && Prefs.bool("n_breaking", true));
        periodic(wm, "weather", WeatherWorker.class, 60, alerts
                && (Prefs.bool("n_weather", false) || Prefs.bool("n_rain", false)));
        periodic(wm, "cricket", CricketWorker.class, 15,
                alerts && Prefs.bool("n_cricket", false));
        periodic(wm, "follow", FollowWorker.class, 30,
                alerts && Prefs.bool("n_follow", true) && !Prefs.list("follows").isEmpty());
        // Price alerts poll every 15 min, only while at least one alert is set.
        periodic(wm, "price", PriceWorker.class, 15,
                alerts && Prefs.priceAlerts().length() > 0);

        // The briefing is one-time work, so it is scheduled per occurrence rather than polled.
        if (alerts && Prefs.bool("n_briefing", false)) {
            scheduleBriefing(ctx);
        } else {
            wm.cancelUniqueWork("briefing");
        }
    }

    private static void periodic(WorkManager wm, String name,
            Class<? extends ListenableWorker> cls, int minutes, boolean enable) {
        // KEEP leaves an already enqueued monitor on its old schedule, so a changed interval only
        // takes effect after the work is cancelled and re-enqueued.
        if (enable) {
            wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP,
                    new PeriodicWorkRequest.Builder(cls, minutes, TimeUnit.MINUTES)
                            .setConstraints(net()).build());
        } else {
            wm.cancelUniqueWork(name);
        }
    }

    /** Schedule the next daily briefing at the configured time (REPLACE drops
     * any previously scheduled briefing). */
    static void scheduleBriefing(Context ctx) {
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, Prefs.num("n_briefing_hour", 8));
        target.set(Calendar.MINUTE, Prefs.num("n_briefing_min", 0));
        target.set(Calendar.SECOND, 0);
        // Times less than a minute away roll to tomorrow. At 07:59:30, an 08:00:00 target is 30 s
        // away, so the briefing goes to the next day.
        if (target.getTimeInMillis() <= System.currentTimeMillis() + 60_000) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Because of the one-minute margin above, this delay is always positive.
        long delay = target.getTimeInMillis() - System.currentTimeMillis();
        WorkManager.getInstance(ctx).enqueueUniqueWork("briefing", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(BriefingWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setConstraints(net()).build());
    }
}
