/*
 * Refreshes every home screen widget from the briefing feed. onUpdate keeps the broadcast alive
 * with goAsync and moves to a new thread. There it sets up Prefs and Api, fetches the briefing
 * synchronously and fills one RemoteViews with up to two market quotes and up to three headlines.
 * The same view is then applied to every widget id. A tap on the root opens the app, and a tap on
 * a headline opens the app with that story's id and base.
 */
package com.briviro.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home screen widget. Shows market quotes and the top headlines, refreshed from the briefing. */
public class NewsWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // The briefing fetch is a network call, off the main thread.
    final BroadcastReceiver.PendingResult pr = goAsync();
    new Thread(
            () -> {
              try {
                Prefs.init(ctx);
                Api.init(ctx);
                // Blocking fetch, which is acceptable here because this runs off the main thread.
                JSONObject br = Api.getSync(Api.v1("briefing"));
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_news);
                // Tapping the widget opens the app.
                PendingIntent open =
                    PendingIntent.getActivity(
                        ctx,
                        0,
                        new Intent(ctx, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                v.setOnClickPendingIntent(R.id.w_root, open);
                // With a null briefing no text is set, and the view applied carries only the root
                // tap action.
                if (br != null) {
                  JSONObject mk = br.optJSONObject("markets");
                  JSONArray items = mk == null ? null : mk.optJSONArray("items");
                  // At most two market quotes on one line.
                  StringBuilder sb = new StringBuilder();
                  // Example: three quotes give "A price pct    B price pct" and the third is
                  // dropped; with no quotes sb stays empty and the app name is shown instead.
                  for (int i = 0; items != null && i < Math.min(2, items.length()); i++) {
                    // A non-object entry yields null here, so the next line throws into the catch
                    // and no widget is updated.
                    JSONObject q = items.optJSONObject(i);
                    if (sb.length() > 0) sb.append("    ");
                    sb.append(q.optString("name"))
                        .append(" ")
                        .append(Ui.inr(q.optDouble("price"), 2))
                        .append(" ")
                        .append(Ui.pct(q.optDouble("pct")));
                  }
                  v.setTextViewText(
                      R.id.w_market, sb.length() == 0 ? ctx.getString(R.string.app_name) : sb.toString());
                  JSONArray top = br.optJSONArray("top");
                  int[] sids = {R.id.w_s1, R.id.w_s2, R.id.w_s3};
                  for (int i = 0; i < 3; i++) {
                    // With fewer than three stories, the remaining slots keep the text from the
                    // layout.
                    if (top != null && i < top.length()) {
                      JSONObject s = top.optJSONObject(i);
                      v.setTextViewText(sids[i], s.optString("title"));
                      Intent openStory =
                          new Intent(ctx, MainActivity.class)
                              .putExtra("open_id", s.optLong("id"))
                              .putExtra("open_base", Api.base())
                              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      // Request codes 10 to 12 differ from each other and from the root's 0.
                      // Intents that differ only in extras would otherwise resolve to a single
                      // PendingIntent, and FLAG_UPDATE_CURRENT would give every slot the last
                      // story.
                      v.setOnClickPendingIntent(
                          sids[i],
                          PendingIntent.getActivity(
                              ctx, i + 10, openStory, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                  }
                }
                for (int id : ids) mgr.updateAppWidget(id, v);
              } catch (Exception ignored) {
                // The widget is left as it was.
              } finally {
                // Runs on every path, exceptions included, so the broadcast held open by goAsync
                // is always finished.
                pr.finish();
              }
            })
        .start();
  }
}
