/*
 * Runs as a WorkManager job that reads the saved place from Prefs, fetches its weather through Api
 * and may post up to two notifications through Notifier. Prefs supplies the toggles and also
 * stores the last-sent stamps that limit repeats. A null response or any exception returns retry,
 * and every other path returns success.
 */
package com.briviro.news;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Background weather check for the saved place: per the user's toggles, posts the morning
// forecast summary (weather notifications) and/or warns when rain is likely in the next few
// hours (rain notifications).
public class WeatherWorker extends Worker {
    public WeatherWorker(Context ctx, WorkerParameters params) { super(ctx, params); }

    @Override public Result doWork() {
        Context ctx = getApplicationContext();
        // With the master alerts switch off this returns success rather than retry, so the job is
        // not rescheduled early.
        if (!Prefs.alerts()) return Result.success();
        try {
            String placeStr = Prefs.get("wx_place", "");
            if (placeStr.isEmpty()) return Result.success();
            JSONObject place = new JSONObject(placeStr);
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            JSONObject w = Api.getSync(Api.v1("weather?lat="+lat)
                    +"&lon="+lon+"&name="+Api.enc(place.optString("name")));
            // A null response means the fetch failed, so WorkManager is asked to run the job
            // again.
            if (w == null) return Result.retry();

            JSONObject cur = w.getJSONObject("cur");
            JSONArray days = w.getJSONArray("days");
            JSONArray hours = w.optJSONArray("hours");
            JSONObject today = days.getJSONObject(0);
            String placeName = w.optString("name");

            // highest rain chance within the first four hourly entries
            int maxRain = 0; String rainAt = "";
            if (hours != null) for (int i=0;i<Math.min(4, hours.length());i++) {
                int p = hours.getJSONObject(i).optInt("pop");
                // Strict greater-than keeps the earliest hour on ties; with pops 20, 60, 60, 10
                // maxRain is 60 and rainAt comes from index 1. If every pop is 0, rainAt stays
                // empty.
                if (p > maxRain) { maxRain = p; rainAt = hours.getJSONObject(i).optString("t"); }
            }

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Locale.US keeps the digits ASCII, so the stored day string compares the same across
            // locales.
            String ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

            // (1) Morning forecast — once per local day, only during hours 6 through 11.
            if (Prefs.bool("n_weather", false) && hour >= 6 && hour <= 11 && !ymd.equals(Prefs.get("wx_last_day",""))) {
                // The day is stamped before the notification is built, so a later exception that
                // causes a retry will not post the forecast twice today.
                Prefs.put("wx_last_day", ymd);
                JSONObject aqi = w.optJSONObject("aqi");
                String body = "High "+Math.round(today.optDouble("max"))+"° · Low "+Math.round(today.optDouble("min"))
                        +"° · Rain "+today.optInt("pop")+"%"
                        + (aqi!=null ? " · AQI "+aqi.optInt("us")+" "+aqi.optString("label") : "");
                Notifier.show(ctx, Notifier.WEATHER, 7002,
                        cur.optString("icon")+" "+Math.round(cur.optDouble("temp"))+"°C · "+cur.optString("text")+" · "+placeName,
                        body, 0L, null, "weather", null);
            }

            // (2) Rain warning — only when likely, at most once every six hours.
            if (Prefs.bool("n_rain", false) && maxRain >= 60 && (System.currentTimeMillis()-Prefs.lng("wx_last_rain",0L)) > 6*3600_000L) {
                Prefs.putLng("wx_last_rain", System.currentTimeMillis());
                // The length check keeps substring(11,16) in range; a shorter rainAt drops the
                // time clause.
                Notifier.show(ctx, Notifier.WEATHER, 7003,
                        "☔ Rain likely soon in "+placeName,
                        maxRain+"% chance of rain in the next few hours"+(rainAt.length()>=16? ", around "+rainAt.substring(11,16):"")+".",
                        0L, null, "weather", null);
            }
        } catch (Exception ignored) { return Result.retry(); }
        return Result.success();
    }
}
