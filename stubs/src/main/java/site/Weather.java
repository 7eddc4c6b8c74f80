/* Stand-in for the news site's JSON API, written from the app's callers: the forecast and place search
 * (WeatherFragment, WeatherWorker, the home page's weather card). A forecast is worked out for any coordinates and
 * the stand-in's clock: a climate from latitude, season and the South Asian monsoon, seeded day-to-day weather for
 * the place, sunrise and sunset from the solar equations, and air quality from the region and season. Places for
 * search and names come from data/places.json. */
package site;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/** Weather routes and the home page's weather line. */
final class Weather {
    private static final JSONArray P = Markets.load("places.json").getJSONArray("places");
    private static final DateTimeFormatter T = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    static void register() {
        Site.route("GET", "/api/app/v1/weather", r -> {
            double lat, lon;
            try { lat = Double.parseDouble(r.q("lat")); lon = Double.parseDouble(r.q("lon")); }
            catch (RuntimeException e) { throw new Fail(400, "lat and lon are needed"); }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(400, "no such place");
            return forecast(lat, lon, r.q("name"));
        });
        Site.route("GET", "/api/weather/search", r -> {
            String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase();
            List<JSONArray> first = new ArrayList<>(), more = new ArrayList<>();
            for (Object o : P) {
                JSONArray p = (JSONArray) o;
                String n = p.getString(0).toLowerCase();
                if (n.startsWith(q)) first.add(p); else if ((n + " " + p.getString(1).toLowerCase()).contains(q)) more.add(p);
            }
            first.addAll(more);
            JSONArray items = new JSONArray();
            for (JSONArray p : first.subList(0, Math.min(10, first.size())))
                items.put(new JSONObject().put("name", p.get(0)).put("admin", p.get(1)).put("lat", p.get(2)).put("lon", p.get(3)));
            return new JSONObject().put("items", items);
        });
    }

    /** The home page's line: place, temperature (°C) and conditions now. */
    static JSONObject brief(double lat, double lon, String name) {
        JSONObject w = forecast(lat, lon, name), c = w.getJSONObject("cur");
        return new JSONObject().put("name", w.get("name")).put("temp", c.get("temp")).put("text", c.get("text"));
    }

    /** The nearest place within max degrees, or null. */
    private static JSONArray near(double lat, double lon, double max) {
        JSONArray best = null;
        for (Object o : P) {
            JSONArray p = (JSONArray) o;
            double dy = p.getDouble(2) - lat, dx = (p.getDouble(3) - lon) * Math.cos(Math.toRadians(lat)), d = Math.hypot(dx, dy);
            if (d <= max) { max = d; best = p; }
        }
        return best;
    }

    private static ZoneId zone(double lat, double lon) {
        JSONArray p = near(lat, lon, 2);
        if (p != null) return p.length() > 4 ? ZoneId.of(p.getString(4)) : Site.ZONE;
        if (lat > 6 && lat < 37 && lon > 68 && lon < 97.5) return Site.ZONE;
        return ZoneOffset.ofHours((int) Math.round(lon / 15));
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    private static double r1(double v) { return Math.round(v * 10) / 10.0; }

    /** One place's weather at any moment, from its climate and seeded noise. */
    private static final class Place {
        final double lat, lon;
        final String k;
        final ZoneId z;
        final boolean southAsia;

        Place(double lat, double lon) {
            this.lat = lat; this.lon = lon;
            k = String.format(Locale.US, "%.1f,%.1f", lat, lon);
            z = zone(lat, lon);
            southAsia = lat > 5 && lat < 32 && lon > 65 && lon < 100;
        }

        double nz(String s, double x) { return Markets.vn(k + s, x); }
        /** Days since 1970 on the local clock. */
        double x(LocalDateTime t) { return t.toLocalDate().toEpochDay() + (t.getHour() * 60 + t.getMinute()) / 1440.0; }
        /** Warm-season curve: 1 at the hottest time of year, -1 at the coldest. */
        double season(LocalDateTime t) { return Math.cos(2 * Math.PI * (t.getDayOfYear() - (lat < 0 ? 20 : lat < 32 ? 145 : 200)) / 365.25); }

        double wet(LocalDateTime t) {
            int d = t.getDayOfYear();
            double w = southAsia ? .12 + .72 * Math.pow(Math.max(0, Math.cos(2 * Math.PI * (d - 210) / 365.25)), 1.5) : .35;
            if (southAsia && lat < 15 && lon > 77) w += .4 * Math.pow(Math.max(0, Math.cos(2 * Math.PI * (d - 315) / 365.25)), 2);
            return clamp(w + .3 * nz("w", x(t) / 1.7), 0, 1);
        }

        double diurnal(LocalDateTime t) { return Math.cos(2 * Math.PI * (t.getHour() + t.getMinute() / 60.0 - 15) / 24); }

        double temp(LocalDateTime t) {
            double a = Math.abs(lat), wet = wet(t);
            double mean = 27.5 - .45 * clamp(a - 15, 0, 17) - .5 * Math.max(0, a - 32) + Math.min(8, .33 * a) * season(t)
                    + 2.2 * nz("t", x(t) / 2.5) - 4 * wet;
            return mean + (12 - 7 * wet) / 2 * diurnal(t);
        }

        int pop(LocalDateTime t) {
            double wet = wet(t);
            return (int) clamp(Math.round(160 * (wet - .4) + 20 * nz("p", x(t) * 6)
                    + 15 * wet * Math.max(0, Math.cos(2 * Math.PI * (t.getHour() - 16) / 24.0))), 0, 100);
        }

        double cloud(LocalDateTime t) { return clamp(110 * wet(t) - 15 + 25 * nz("c", x(t) * 4), 0, 100); }
        double humidity(LocalDateTime t) { return clamp(28 + 62 * wet(t) - 12 * diurnal(t), 8, 100); }
        double wind(LocalDateTime t) { return 7 + 7 * (1 + nz("v", x(t))) + 5 * Math.max(0, diurnal(t)); }

        int code(LocalDateTime t) {
            int pop = pop(t);
            double temp = temp(t), c = cloud(t);
            if (pop >= 70 && temp >= 20) return 95;
            if (pop >= 55) return temp < 1 ? 73 : 63;
            if (pop >= 35) return temp < 1 ? 71 : 61;
            if (humidity(t) >= 94 && wind(t) < 12) return 45;
            return c >= 85 ? 3 : c >= 55 ? 2 : c >= 25 ? 1 : 0;
        }

        /** Sunrise and sunset on a local date (NOAA solar equations), as local times. */
        LocalDateTime[] sun(LocalDate d) {
            double g = 2 * Math.PI / 365 * (d.getDayOfYear() - 1);
            double eq = 229.18 * (.000075 + .001868 * Math.cos(g) - .032077 * Math.sin(g) - .014615 * Math.cos(2 * g) - .040849 * Math.sin(2 * g));
            double dec = decl(g), la = Math.toRadians(lat);
            double c = Math.cos(Math.toRadians(90.833)) / (Math.cos(la) * Math.cos(dec)) - Math.tan(la) * Math.tan(dec);
            double ha = Math.toDegrees(Math.acos(clamp(c, -1, 1)));
            LocalDateTime[] r = new LocalDateTime[2];
            for (int i = 0; i < 2; i++) {
                double m = 720 - 4 * (lon + (i == 0 ? ha : -ha)) - eq;
                r[i] = d.atStartOfDay(ZoneOffset.UTC).plusSeconds(Math.round(m * 60)).withZoneSameInstant(z).toLocalDateTime();
            }
            return r;
        }

        double decl(double g) {
            return .006918 - .399912 * Math.cos(g) + .070257 * Math.sin(g) - .006758 * Math.cos(2 * g)
                    + .000907 * Math.sin(2 * g) - .002697 * Math.cos(3 * g) + .00148 * Math.sin(3 * g);
        }

        boolean day(LocalDateTime t) { LocalDateTime[] s = sun(t.toLocalDate()); return !t.isBefore(s[0]) && t.isBefore(s[1]); }

        double uv(LocalDate d) {
            double e = Math.toRadians(90 - Math.abs(lat - Math.toDegrees(decl(2 * Math.PI / 365 * (d.getDayOfYear() - 1)))));
            return r1(Math.max(0, 12.5 * Math.pow(Math.max(0, Math.sin(e)), 2.4) * (1 - .75 * cloud(d.atTime(13, 0)) / 100)));
        }

        double pm25(LocalDateTime t) {
            double base = southAsia && lat > 22 && lon > 72 && lon < 89 ? 85 : southAsia ? 40 : 8;
            return base * (1 + .9 * Math.max(0, -season(t))) * (1 - .65 * wet(t)) * (1 + .25 * nz("a", x(t) * 2)) * (1 + .2 * Math.max(0, -diurnal(t)));
        }
    }

    private static String icon(int code, boolean day) {
        return switch (code) {
            case 0 -> day ? "☀️" : "🌙"; case 1 -> day ? "🌤️" : "🌙"; case 2 -> "⛅"; case 3 -> "☁️"; case 45 -> "🌫️";
            case 61 -> "🌦️"; case 63 -> "🌧️"; case 71, 73 -> "🌨️"; default -> "⛈️";
        };
    }

    private static String text(int code) {
        return switch (code) {
            case 0 -> "Clear"; case 1 -> "Mainly clear"; case 2 -> "Partly cloudy"; case 3 -> "Overcast"; case 45 -> "Fog";
            case 61 -> "Light rain"; case 63 -> "Rain"; case 71 -> "Light snow"; case 73 -> "Snow"; default -> "Thunderstorm";
        };
    }

    /** Apparent temperature: heat index when hot and humid, wind chill when cold and windy. */
    private static double feels(double t, double rh, double v) {
        if (t >= 27 && rh >= 40) {
            double f = t * 9 / 5 + 32;
            double hi = -42.379 + 2.04901523 * f + 10.14333127 * rh - .22475541 * f * rh - .00683783 * f * f
                    - .05481717 * rh * rh + .00122874 * f * f * rh + .00085282 * f * rh * rh - .00000199 * f * f * rh * rh;
            return (hi - 32) * 5 / 9;
        }
        if (t <= 10 && v > 4.8) return 13.12 + .6215 * t - 11.37 * Math.pow(v, .16) + .3965 * t * Math.pow(v, .16);
        return t;
    }

    /** US AQI from PM2.5 (µg/m³), by the EPA breakpoints. */
    private static int aqi(double pm) {
        double[] c = {0, 12, 35.4, 55.4, 150.4, 250.4, 500.4}, a = {0, 50, 100, 150, 200, 300, 500};
        for (int i = 1; i < c.length; i++)
            if (pm <= c[i]) return (int) Math.round(a[i - 1] + (i > 1 ? 1 : 0) + (a[i] - a[i - 1] - (i > 1 ? 1 : 0)) * (pm - c[i - 1]) / (c[i] - c[i - 1]));
        return 500;
    }

    static JSONObject forecast(double lat, double lon, String name) {
        Place p = new Place(lat, lon);
        LocalDateTime now = Instant.ofEpochMilli(Site.now()).atZone(p.z).toLocalDateTime(), h0 = now.withMinute(0).withSecond(0).withNano(0);
        if (name == null || name.isEmpty()) {
            JSONArray n = near(lat, lon, .3);
            name = n != null ? n.getString(0) : String.format(Locale.US, "%.2f°%s, %.2f°%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
        }
        double temp = p.temp(now), hum = p.humidity(now), wind = p.wind(now);
        int code = p.code(now);
        JSONObject cur = new JSONObject().put("temp", r1(temp)).put("feels", r1(feels(temp, hum, wind))).put("code", code)
                .put("day", p.day(now)).put("icon", icon(code, p.day(now))).put("text", text(code)).put("humidity", Math.round(hum))
                .put("wind", r1(wind)).put("gust", r1(wind * 1.5 + 4 * (1 + p.nz("g", p.x(now) * 3))))
                .put("dir", Math.round((p.nz("d", p.x(now) / 2) + 1) * 180) % 360)
                .put("pressure", r1(1013 - 9 * p.wet(now) + 4 * p.nz("pr", p.x(now) / 2))).put("cloud", Math.round(p.cloud(now)));
        JSONArray hours = new JSONArray();
        int rain12 = 0;
        for (int i = 0; i < 24; i++) {
            LocalDateTime t = h0.plusHours(i);
            int c = p.code(t), pop = p.pop(t);
            if (i < 12) rain12 = Math.max(rain12, pop);
            hours.put(new JSONObject().put("t", t.format(T)).put("temp", r1(p.temp(t))).put("pop", pop).put("code", c).put("icon", icon(c, p.day(t))));
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate d = now.toLocalDate().plusDays(i);
            double lo = 99, hi = -99;
            int pop = 0, worst = 0;
            for (int hr = 0; hr < 24; hr++) {
                LocalDateTime t = d.atTime(hr, 0);
                lo = Math.min(lo, p.temp(t)); hi = Math.max(hi, p.temp(t)); pop = Math.max(pop, p.pop(t));
                if (hr >= 7 && hr <= 18) worst = Math.max(worst, p.code(t));
            }
            LocalDateTime[] s = p.sun(d);
            days.put(new JSONObject().put("d", d.toString()).put("min", r1(lo)).put("max", r1(hi)).put("pop", pop).put("code", worst)
                    .put("icon", icon(worst, true)).put("uv", p.uv(d)).put("sunrise", s[0].format(T)).put("sunset", s[1].format(T)));
        }
        double pm = p.pm25(now);
        int us = aqi(pm), cat = us <= 50 ? 0 : us <= 100 ? 1 : us <= 150 ? 2 : us <= 200 ? 3 : us <= 300 ? 4 : 5;
        JSONObject aqi = new JSONObject().put("us", us).put("pm25", r1(pm)).put("pm10", r1(pm * 1.7 + 10))
                .put("label", new String[]{"Good", "Moderate", "Unhealthy for sensitive groups", "Unhealthy", "Very unhealthy", "Hazardous"}[cat])
                .put("color", new String[]{"#00B050", "#E6B800", "#FF7E00", "#E53935", "#8F3F97", "#7E0023"}[cat])
                .put("advice", new String[]{"Air is clean; enjoy the outdoors.", "Acceptable; unusually sensitive people should take it easy outdoors.",
                        "Sensitive groups should cut long outdoor exertion.", "Everyone should cut outdoor exertion.",
                        "Avoid outdoor exertion and keep windows closed.", "Stay indoors; use an air purifier if you can."}[cat]);
        JSONObject today = days.getJSONObject(0);
        JSONArray tips = new JSONArray();
        if (rain12 >= 50) tips.put("Rain is likely in the next hours: carry an umbrella.");
        if (today.getDouble("max") >= 35) tips.put("A hot day: drink water often and avoid the midday sun.");
        if (today.getDouble("uv") >= 8) tips.put("Very high UV: use sunscreen and cover up from 11 AM to 3 PM.");
        if (us > 150) tips.put("Poor air: wear a mask outdoors and skip the morning run.");
        if (today.getDouble("min") <= 8) tips.put("A cold night ahead: dress in layers.");
        if (cur.getDouble("gust") >= 40) tips.put("Strong gusts: secure loose things on balconies.");
        if (tips.isEmpty()) tips.put("Pleasant weather: a good day to be outdoors.");
        return new JSONObject().put("name", name).put("lat", lat).put("lon", lon).put("cur", cur).put("hours", hours)
                .put("days", days).put("aqi", aqi).put("tips", tips);
    }
}
