package com.briviro.news;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Local crash capture: writes a stack trace to a small file in app-private
 * storage so it can be read back and cleared later.
 */
final class CrashReporter {

    private static final String FILE = "last-crash.txt";

    /** Write the stack trace (plus device/version header) to the crash file. */
    static void save(Context context, Throwable error) {
        try {
            StringWriter sw = new StringWriter();
            sw.append("NewsApp ").append("5.4.2")
              .append(" · Android ").append(Build.VERSION.RELEASE)
              .append(" · ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
              .append("\n\n");
            error.printStackTrace(new PrintWriter(sw));
            // Opens without append, so each crash replaces the last one and only the latest is
            // kept.
            try (FileOutputStream out =
                         new FileOutputStream(new File(context.getFilesDir(), FILE))) {
                out.write(sw.toString().getBytes("UTF-8"));
            }
        } catch (Throwable t) {
            // Never let crash reporting itself throw while handling a crash.
            Log.e("NewsApp", "could not save crash", t);
        }
    }

    /** Returns the saved crash text, or null if none is pending. */
    static String read(Context context) {
        try {
            File f = new File(context.getFilesDir(), FILE);
            if (!f.exists()) return null;
            // Reads at most 20,000 bytes, so a longer file comes back cut short. The min also
            // keeps the int cast in range.
            byte[] buf = new byte[(int) Math.min(f.length(), 20_000L)];
            try (FileInputStream in = new FileInputStream(f)) {
                in.read(buf);
            }
            return new String(buf, "UTF-8");
        } catch (Throwable t) {
            // Any read or decode failure is treated the same as no crash pending.
            return null;
        }
    }

    static void clear(Context context) {
        // A missing file or a failed delete is ignored, so clearing twice does no harm.
        try { new File(context.getFilesDir(), FILE).delete(); } catch (Throwable ignored) { }
    }
}
