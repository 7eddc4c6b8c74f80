package com.briviro.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/** Builds and posts the local notifications. Categories map to Android channels. */
final class Notifier {
  // The five notification channels.
  static final String BRIEFING = "briefing";
  static final String WEATHER = "weather";
  static final String CRICKET = "cricket";
  static final String PRICE = "price";
  static final String BREAKING = "breaking";

  private Notifier() {}

  static void channels(Context ctx) {
    // Channels exist only from API 26; older devices use the builder's priority instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Importance 4 is high and 3 is default. Recreating an existing channel updates its name but
    // keeps the importance it was created with.
    String[][] c = {
      {BREAKING, ctx.getString(R.string.n_breaking), "4"},
      {BRIEFING, ctx.getString(R.string.n_briefing), "3"},
      {WEATHER, ctx.getString(R.string.n_weather), "3"},
      {CRICKET, ctx.getString(R.string.n_cricket), "3"},
      {PRICE, ctx.getString(R.string.n_price), "4"},
    };
    // Each entry is channel id, name and importance.
    for (String[] x : c)
      nm.createNotificationChannel(new NotificationChannel(x[0], x[1], Integer.parseInt(x[2])));
  }

  /** True if notifications may be posted; needs the POST_NOTIFICATIONS grant on API 33 and up. */
  static boolean canPost(Context ctx) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  /** Quiet hours, read in minutes since midnight as the settings store them; may cross midnight. */
  static boolean inQuiet() {
    if (!Prefs.bool("n_quiet", false)) return false;
    int from = Prefs.num("n_quiet_from", 1380), to = Prefs.num("n_quiet_to", 420);
    Calendar c = Calendar.getInstance(); int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    // A range that crosses midnight is split: from 23:00 to 07:00, 23:00 and 06:59 are quiet and
    // 07:00 is not. Equal bounds never match, so quiet hours then have no effect.
    return from > to ? now >= from || now < to : now >= from && now < to;
  }

  /**
   * Saves the alert to the inbox and posts it as a notification.
   *
   * @param tab tab to land on when the notification is opened
   */
  static void show(
      Context ctx,
      String ch,
      int id,
      String title,
      String body,
      long storyId,
      String storyBase,
      String tab,
      List<String> lines) {
    // The inbox keeps the alert whether or not it can be posted.
    try {
      // Runs before the permission check so the inbox fills even when posting is blocked; null
      // text and base are stored as "".
      Prefs.addInbox(
          new JSONObject()
              .put("ch", ch)
              .put("title", title)
              .put("body", body == null ? "" : body)
              .put("ts", System.currentTimeMillis())
              .put("id", storyId)
              .put("base", storyBase == null ? "" : storyBase)
              .put("tab", tab != null ? tab : ""));
    } catch (Exception ignored) {}
    if (!canPost(ctx)) return;
    Intent open =
        new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // A story opens only for a positive id, and a missing base falls back to the current API base.
    if (storyId > 0) open.putExtra("open_id", storyId).putExtra("open_base", storyBase == null ? Api.base() : storyBase);
    if (tab != null) open.putExtra("open_tab", tab);
    // id is both the request code and the notification id, so posting the same id replaces the
    // earlier notification and its intent extras.
    PendingIntent pi =
        PendingIntent.getActivity(
            ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setColor(ctx.getColor(R.color.brand))
            // Breaking and price get high priority; during quiet hours everything posts silently.
            .setPriority(BREAKING.equals(ch) || PRICE.equals(ch) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
            .setSilent(inQuiet());
    // A non-empty line list takes precedence over the body; the body alone gets expanded text.
    if (lines != null && !lines.isEmpty()) {
      NotificationCompat.InboxStyle s = new NotificationCompat.InboxStyle();
      for (String l : lines) s.addLine(l);
      b.setStyle(s);
    } else if (body != null) b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    try {
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Posting not permitted; the notification is skipped.
    }
  }
}
