/*
 * Sets up process-wide services when the app process starts and keeps a static application context
 * for code that has none. Preferences are initialised before theme and locale are applied, because
 * both read from them.
 */
package com.briviro.news;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.work.Configuration;

public class App extends Application implements Configuration.Provider {
    private static Context ctx;
    static Context ctx() { return ctx; }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        // Crash log is installed first so anything below is covered
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The crash is saved first, then handed to any previous handler so its usual handling
        // still runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            CrashReporter.save(this, e);
            if (prev != null) prev.uncaughtException(t, e);
        });
        Prefs.init(this);
        Api.init(this);
        applyTheme();
        applyLocale();
        Notifier.channels(this);
        Scheduler.sync(this);
    }

    /** Lets WorkManager start on first use, which Scheduler.sync in onCreate is. */
    @Override
    public Configuration getWorkManagerConfiguration() { return new Configuration.Builder().build(); }

    static void applyTheme() {
        String t = Prefs.theme();
        int mode;
        // "amoled" forces night mode just like "dark"; any value other than dark, amoled or light
        // follows the system.
        if ("dark".equals(t) || "amoled".equals(t)) mode = AppCompatDelegate.MODE_NIGHT_YES;
        else if ("light".equals(t)) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    static void applyLocale() {
        String l = Prefs.lang();
        // Any language setting other than "hi" gives the en-IN locale.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("hi".equals(l) ? "hi-IN" : "en-IN"));
    }
}
