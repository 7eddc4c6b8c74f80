/*
 * Builds the weather screen in code and fills it from one JSON weather response. On start it
 * restores a saved place from preferences and loads its weather, or else goes through locate,
 * which asks for coarse-location permission and a device fix before loading. The fields lat, lon,
 * name and havePlace are the shared place state: GPS, search and saved preferences all write it,
 * and loadWeather reads it to build the request. render rebuilds everything inside box from the
 * response, so a unit toggle redraws the screen without a network call. The two live requests are
 * cancelled when a newer one starts and when the view is destroyed.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** Weather tab: detected/saved location, search, current conditions with
 *  feels-like and humidity/wind chips, hourly chart, daily forecast, AQI,
 *  sun arc, wind compass, °C/°F toggle. */
public class WeatherFragment extends Fragment {

    /**
     * Root view. Pulling it calls loadWeather(true), and the request callbacks clear the spinner.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The single vertical container that skeleton, render and the error path each clear and
     * refill. Its child count is how err tells whether real content is on screen.
     */
    private LinearLayout box;

    /**
     * Starting coordinates. They stay in use until preferences, a device fix or a search result
     * replaces them.
     */
    private double lat = 28.6139, lon = 77.2090;
    /**
     * An empty name means the place came from a device fix. The request then leaves out the name
     * parameter and takes the name from the response.
     */
    private String name = "New Delhi";
    /**
     * True once coordinates came from preferences, a fix or a search. The locate button clears it
     * so that a denied permission still triggers a load.
     */
    private boolean havePlace;
    /**
     * Weather and search requests are held separately, so cancelling one kind never drops the
     * other.
     */
    private Call call, searchCall;
    /**
     * Main-looper handler used only to debounce typing in the search dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Registered while the field is initialised, because the Activity Result API needs
     * registration to happen before the fragment is created.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // On grant, locate runs again and now gets past its permission check.
                if (granted) locate();
                else {
                    Toast.makeText(requireContext(), R.string.w_place_denied, Toast.LENGTH_LONG).show();
                    // With havePlace false, the load uses whatever lat and lon currently hold.
                    // That is the built-in default on first launch, or the last shown place after
                    // the locate button cleared the flag.
                    if (!havePlace) loadWeather(false);   // fall back to default
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        // Hierarchy is SwipeRefreshLayout, then a ScrollView, then box. SwipeRefreshLayout takes
        // one scrollable child and starts a refresh only when that child is at its top.
        swipeRefresh = new SwipeRefreshLayout(ctx);
        swipeRefresh.setColorSchemeResources(R.color.brand);
        // This is the only caller passing true, which makes the second argument to Api.get false
        // for a pull-to-refresh.
        swipeRefresh.setOnRefreshListener(() -> loadWeather(true));

        ScrollView sv = new ScrollView(ctx);
        sv.setFillViewport(true);         // empty state can center regardless of height
        box = Ui.col(ctx);
        box.setPadding(0, 0, 0, Ui.dp(ctx, 24));
        sv.addView(box);
        swipeRefresh.addView(sv);
        return swipeRefresh;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reads the JSON object of lat, lon and name that loadWeather saves after a response not
        // marked fromCache. A missing or malformed value leaves havePlace false, so the device
        // location is tried instead.
        String saved = Prefs.get("wx_place", "");
        if (!saved.isEmpty()) {
            try {
                JSONObject p = new JSONObject(saved);
                lat = p.getDouble("lat"); lon = p.getDouble("lon");
                name = p.getString("name"); havePlace = true;
            } catch (Exception ignored) { }
        }
        // Shows the placeholder before either path starts, so the first render or error always
        // replaces a one-child box.
        skeleton();
        if (havePlace) loadWeather(false); else locate();
    }

    @Override public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        if (call != null) call.cancel();
        if (searchCall != null) searchCall.cancel();
        super.onDestroyView();
    }

    /**
     * Leaves exactly one child in box. err relies on that to treat this state as nothing loaded
     * yet.
     */
    private void skeleton() {
        Context ctx = requireContext();
        box.removeAllViews();
        View s = new View(ctx);
        s.setBackgroundResource(R.drawable.bg_skeleton);
        box.addView(s, Ui.lp(ctx, MATCH_PARENT, Ui.dp(ctx, 320), 16, 16, 16, 0));
    }

    // ---- location --------------------------------------------------------------

    private void locate() {
        // Location is attempted in three steps: permission, then the freshest cached fix, then a
        // one-shot fix on API 30 and later. Every dead end still ends in loadWeather with the
        // current coordinates.
        Context ctx = requireContext();
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns at once. The launcher's callback continues the flow asynchronously.
            permissionLauncher.launch(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            return;
        }
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers. Of their last-known fixes, the one
            // with the latest timestamp wins.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (best != null) { useLocation(best); return; }

            // getCurrentLocation exists only from API 30. Older devices with no cached fix fall
            // through to the plain load below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The network provider is preferred when enabled, with GPS as the fallback.
                String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(ctx), loc -> {
                    // The fix can arrive after the fragment is gone, and requireContext in later
                    // calls would then throw.
                    if (!isAdded()) return;
                    if (loc != null) useLocation(loc); else loadWeather(false);
                });
                return;
            }
        } catch (SecurityException | IllegalArgumentException ignored) { }
        loadWeather(false);
    }

    private void useLocation(Location l) {
        // Rounds to three decimals, so 28.61394 becomes 28614 / 1000.0 = 28.614. Fixes a few
        // metres apart therefore produce the same request URL.
        lat = Math.round(l.getLatitude() * 1000.0) / 1000.0;
        lon = Math.round(l.getLongitude() * 1000.0) / 1000.0;
        name = "";            // name comes back with the server response
        havePlace = true;
        loadWeather(false);
    }

    // ---- data ------------------------------------------------------------------

    private void loadWeather(boolean fresh) {
        // Only one weather request is live at a time, so a slower earlier response cannot render
        // over a newer one.
        if (call != null) call.cancel();
        String url = Api.v1("weather?lat=" + lat) + "&lon=" + lon
                + (name.isEmpty() ? "" : "&name=" + Api.enc(name));
        // Every successful response is rendered. Only one not marked fromCache stops the spinner
        // and saves the place.
        call = Api.get(url, !fresh, new Api.Cb() {
            @Override public void ok(JSONObject data, boolean fromCache) {
                if (!isAdded()) return;
                render(data);
                if (!fromCache) {
                    swipeRefresh.setRefreshing(false);
                    try {
                        // The saved name is the server's, and the field is updated to match. A
                        // GPS-derived place then sends a name on later loads.
                        Prefs.put("wx_place", new JSONObject()
                                .put("lat", lat).put("lon", lon)
                                .put("name", data.optString("name")).toString());
                        name = data.optString("name");
                    } catch (Exception ignored) { }
                }
            }
            @Override public void err(String msg) {
                if (!isAdded()) return;
                swipeRefresh.setRefreshing(false);
                // A full render adds many children. A failed refresh therefore keeps old data
                // visible and replaces only the skeleton or an empty box.
                if (box.getChildCount() <= 1) {
                    box.removeAllViews();
                    TextView t = Ui.tv(requireContext(), getString(R.string.failed), 14, false,
                            Ui.muted(requireContext()));
                    t.setGravity(Gravity.CENTER);
                    t.setPadding(0, Ui.dp(requireContext(), 60), 0, 0);
                    box.addView(t);
                }
            }
        });
    }

    // ---- units / sky ------------------------------------------------------------

    private boolean fahrenheit() { return "f".equals(Prefs.get("wx_unit", "c")); }

    /**
     * The unit preference is re-read on each call, so a re-render after toggling uses the new
     * unit. For example, 21.4 gives 21°, or 21.4 × 9/5 + 32 = 70.52, which rounds to 71° in
     * Fahrenheit.
     */
    private String deg(double c) {
        return (fahrenheit() ? Math.round(c * 9.0 / 5.0 + 32) : Math.round(c)) + "°";
    }

    /**
     * Expects the hour at characters 11–12 of a date-time string such as the "t" values. Hour 0
     * gives 12 AM and hour 15 gives 3 PM. A short or non-numeric string gives "".
     */
    private static String hour(String t) {
        try {
            int h = Integer.parseInt(t.substring(11, 13));
            if (h == 0) return "12 AM"; if (h < 12) return h + " AM"; if (h == 12) return "12 PM"; return (h - 12) + " PM";
        } catch (Exception e) { return ""; }
    }

    /**
     * Twelve-hour clock from the same layout. Hour 0 with minutes "05" gives 12:05 AM, and hour 13
     * gives 1:…PM. Minutes are copied as text.
     */
    private static String clock(String t) {
        try {
            int h = Integer.parseInt(t.substring(11, 13)); String m = t.substring(14, 16);
            return ((h % 12 == 0) ? 12 : h % 12) + ":" + m + (h < 12 ? " AM" : " PM");
        } catch (Exception e) { return ""; }
    }

    private static final String[] DIRS = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};
    /**
     * Each of the 16 sectors spans 22.5°, and rounding picks the nearest. 200/22.5 = 8.89 rounds
     * to 9, which is SSW. 350/22.5 = 15.56 rounds to 16, and % 16 wraps that back to N.
     */
    private static String compass(double d) { return DIRS[(int) Math.round(d / 22.5) % 16]; }

    /** Dynamic sky gradient per condition + time of day + temperature. */
    private int[] sky(int code, boolean day, double feels) {
        // The first matching rule wins, so precipitation and fog codes never reach the clear or
        // hot cases. Hot needs day, code ≤ 1 and feels-like ≥ 38. The pair is the start and end of
        // a diagonal gradient.
        if (code >= 95) return new int[]{0xFF16122B, 0xFF46386F};   // thunder
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return new int[]{0xFF1F3347, 0xFF577489}; // rain
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return new int[]{0xFF6E86A3, 0xFFDBE6F0};   // snow
        if (code == 45 || code == 48) return new int[]{0xFF606875, 0xFFB4BAC5};     // fog
        if (day && code <= 1 && feels >= 38) return new int[]{0xFFEF5A12, 0xFFFFD27A}; // hot
        if (code <= 1) return day
                ? new int[]{0xFF1E7BFF, 0xFFA9DCFF}     // clear day
                : new int[]{0xFF070B24, 0xFF3A2F7C};    // clear night
        return day
                ? new int[]{0xFF4F6F98, 0xFFBCCBDC}     // overcast day
                : new int[]{0xFF10152A, 0xFF3C4768};    // cloudy night
    }

    // ---- render ------------------------------------------------------------------

    private void render(JSONObject d) {
        // box is cleared before the payload is checked, so a response without cur or days leaves
        // the screen empty.
        Context ctx = requireContext();
        box.removeAllViews();
        JSONObject cur = d.optJSONObject("cur");
        JSONArray hours = d.optJSONArray("hours"), days = d.optJSONArray("days");
        JSONObject aqi = d.optJSONObject("aqi");
        if (cur == null || days == null || days.length() == 0) return;

        // The first daily entry supplies today's high/low, UV, sunrise and sunset throughout the
        // screen.
        JSONObject today = days.optJSONObject(0);

        // Header: title + search + locate
        LinearLayout topbar = Ui.row(ctx);
        topbar.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 6));
        topbar.addView(Ui.tv(ctx, getString(R.string.tab_weather), 26, true, Ui.text(ctx)), Ui.weight(1));
        topbar.addView(smallBtn("🔎 " + getString(R.string.w_search), v -> searchDialog()));
        // Clearing havePlace first means a denial in the permission prompt still reloads, through
        // the launcher's fallback.
        topbar.addView(smallBtn("📍", v -> { havePlace = false; locate(); }),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 8, 0, 0, 0));
        box.addView(topbar);

        // Hero (dynamic sky)
        int[] sky = sky(cur.optInt("code"), cur.optBoolean("day"), cur.optDouble("feels"));
        // snow sky keeps dark text; everything else white
        int fg = (sky[1] == 0xFFDBE6F0) ? 0xFF14202E : Color.WHITE;
        // The text colour chosen above compares sky[1] with the snow gradient's end colour.
        // Changing that colour in sky requires changing the comparison too.
        LinearLayout hero = Ui.col(ctx);
        hero.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 18), Ui.dp(ctx, 20), Ui.dp(ctx, 18));
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, sky);
        hg.setCornerRadius(Ui.dp(ctx, 26));
        hero.setBackground(hg);

        LinearLayout locRow = Ui.row(ctx);
        locRow.addView(Ui.tv(ctx, "📍 " + d.optString("name"), 15, true, fg), Ui.weight(1));
        TextView unit = Ui.tv(ctx, fahrenheit() ? "°F" : "°C", 13, true, fg);
        unit.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        unit.setBackground(Ui.gradient(0x33FFFFFF, 0x33FFFFFF, 99, ctx));
        // Flips the preference and re-renders from the same JSON object d. Every temperature
        // string reads fahrenheit() again, so no request is made.
        unit.setOnClickListener(v -> { Prefs.put("wx_unit", fahrenheit() ? "c" : "f"); render(d); });
        locRow.addView(unit);
        hero.addView(locRow);

        LinearLayout tempRow = Ui.row(ctx);
        tempRow.addView(Ui.tv(ctx, cur.optString("icon"), 54, false, fg));
        // Converted inline instead of through deg because the unit is drawn as a separate, smaller
        // label beside the number.
        TextView big = Ui.tv(ctx, (fahrenheit() ? Math.round(cur.optDouble("temp") * 9 / 5 + 32) : Math.round(cur.optDouble("temp"))) + "", 84, true, fg);
        big.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        big.setIncludeFontPadding(false);
        tempRow.addView(big, Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 10, 0, 0, 0));
        tempRow.addView(Ui.tv(ctx, fahrenheit() ? "°F" : "°C", 26, true, fg),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 2, 0, 0, 24));
        hero.addView(tempRow, Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 14, 0, 0));
        hero.addView(Ui.tv(ctx, cur.optString("text"), 22, true, fg));
        hero.addView(Ui.tv(ctx, getString(R.string.w_feels) + " " + deg(cur.optDouble("feels"))
                + "  ·  H " + deg(today.optDouble("max")) + "  L " + deg(today.optDouble("min")), 14, false, fg),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 14));

        LinearLayout chips = Ui.row(ctx);
        // maxPop is the highest precipitation chance among the first 12 hourly entries, or 0 when
        // hours is absent.
        int maxPop = 0;
        if (hours != null) for (int i = 0; i < Math.min(12, hours.length()); i++)
            maxPop = Math.max(maxPop, hours.optJSONObject(i).optInt("pop"));
        // Width 0 plus the weights set below split the row into three equal chips. Only the first
        // two get a 6 dp gap on the right.
        chips.addView(chip("💧 " + Math.round(cur.optDouble("humidity")) + "%", fg),
                Ui.lp(ctx, 0, WRAP_CONTENT, 0, 0, 6, 0));
        chips.addView(chip("💨 " + Math.round(cur.optDouble("wind")) + " km/h", fg),
                Ui.lp(ctx, 0, WRAP_CONTENT, 0, 0, 6, 0));
        chips.addView(chip("☔ " + maxPop + "%", fg),
                Ui.lp(ctx, 0, WRAP_CONTENT, 0, 0, 0, 0));
        // Weights are set after the views are added, through the layout params each addView
        // attached.
        for (int i = 0; i < chips.getChildCount(); i++)
            ((LinearLayout.LayoutParams) chips.getChildAt(i).getLayoutParams()).weight = 1;
        hero.addView(chips);

        box.addView(hero, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 6, 16, 0));

        // Tips
        JSONArray tips = d.optJSONArray("tips");
        // The tips section and its heading appear only when the array has at least one entry.
        if (tips != null && tips.length() > 0) {
            section(getString(R.string.w_tips));
            MaterialCardView tc = Ui.card(ctx);
            LinearLayout tl = Ui.col(ctx); tl.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), Ui.dp(ctx, 12));
            for (int i = 0; i < tips.length(); i++) {
                TextView tv = Ui.tv(ctx, "✅  " + tips.optString(i), 14, false, Ui.text(ctx));
                tv.setLineSpacing(0, 1.25f);
                // Only the first tip has no top margin. Each later one is spaced 8 dp below the
                // previous.
                tl.addView(tv, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 0, i == 0 ? 0 : 8, 0, 0));
            }
            tc.addView(tl);
            box.addView(tc, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 0));
        }

        // Hourly strip
        if (hours != null && hours.length() > 0) {
            section(getString(R.string.w_hourly));
            HorizontalScrollView hs = new HorizontalScrollView(ctx);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout hw = Ui.row(ctx);
            hw.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0);
            hs.addView(hw);
            // Shows up to 24 entries. Entry 0 is labelled Now and drawn in the brand colour with
            // white text.
            for (int i = 0; i < Math.min(24, hours.length()); i++) {
                JSONObject h = hours.optJSONObject(i);
                MaterialCardView hc = Ui.card(ctx);
                hc.setRadius(Ui.dp(ctx, 20));
                if (i == 0) { hc.setCardBackgroundColor(ctx.getColor(R.color.brand)); hc.setStrokeWidth(0); }
                int fgh = (i == 0) ? Color.WHITE : Ui.text(ctx);
                LinearLayout hl = Ui.col(ctx);
                hl.setGravity(Gravity.CENTER_HORIZONTAL);
                hl.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12));
                hl.addView(Ui.tv(ctx, i == 0 ? "Now" : hour(h.optString("t")), 12, false, fgh));
                hl.addView(Ui.tv(ctx, h.optString("icon"), 24, false, fgh),
                        Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 6));
                hl.addView(Ui.tv(ctx, deg(h.optDouble("temp")), 16, true, fgh));
                hl.addView(Ui.tv(ctx, "💧" + h.optInt("pop") + "%", 11, false, i == 0 ? Color.WHITE : 0xFF0EA5E9),
                        Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 6, 0, 0));
                hc.addView(hl);
                // A fixed 68 dp width keeps the cards the same size whatever their text.
                hw.addView(hc, Ui.lp(ctx, Ui.dp(ctx, 68), WRAP_CONTENT, 0, 0, 8, 0));
            }
            box.addView(hs);

            // Temperature curve with precipitation chances
            MaterialCardView hcc = Ui.card(ctx);
            HorizontalScrollView hsv = new HorizontalScrollView(ctx);
            hsv.setHorizontalScrollBarEnabled(false);
            HourlyChartView chart = new HourlyChartView(ctx);
            // The chart gets the same first 24 entries as parallel arrays, with labels matching
            // the card strip above.
            int n = Math.min(24, hours.length());
            double[] temps = new double[n]; int[] pops = new int[n]; String[] labs = new String[n];
            for (int i = 0; i < n; i++) {
                JSONObject h = hours.optJSONObject(i);
                temps[i] = h.optDouble("temp"); pops[i] = h.optInt("pop");
                labs[i] = i == 0 ? "Now" : hour(h.optString("t"));
            }
            chart.set(temps, pops, labs, fahrenheit());
            hsv.addView(chart);
            hcc.addView(hsv);
            box.addView(hcc, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 12, 16, 0));
        }

        // Daily forecast with range bars
        section(getString(R.string.w_week));
        MaterialCardView wc = Ui.card(ctx);
        LinearLayout wl = Ui.col(ctx); wl.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 6), Ui.dp(ctx, 12), Ui.dp(ctx, 6));
        // The week's extremes start from 100 and -100 and are then narrowed by every day's min and
        // max. They are in the response's units, not the display unit.
        double wkMin = 100, wkMax = -100;
        for (int i = 0; i < days.length(); i++) {
            wkMin = Math.min(wkMin, days.optJSONObject(i).optDouble("min"));
            wkMax = Math.max(wkMax, days.optJSONObject(i).optDouble("max"));
        }
        // Parsing uses the US locale so the date digits parse the same on any device. The output
        // uses the device locale, and the raw "d" string is shown if parsing fails.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            String dn;
            // The first two rows are named by position alone.
            if (i == 0) dn = getString(R.string.w_today);
            else if (i == 1) dn = getString(R.string.w_tomorrow);
            else try {
                java.util.Date dt = in.parse(day.optString("d"));
                dn = dt == null ? day.optString("d") : out.format(dt);
            } catch (Exception e) { dn = day.optString("d"); }

            LinearLayout dr = Ui.row(ctx);
            dr.setPadding(0, Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9));
            dr.addView(Ui.tv(ctx, dn, 13, true, Ui.text(ctx)), Ui.lp(Ui.dp(ctx, 92), WRAP_CONTENT));
            dr.addView(Ui.tv(ctx, day.optString("icon"), 22, false, Ui.text(ctx)),
                    Ui.lp(Ui.dp(ctx, 36), WRAP_CONTENT));
            dr.addView(Ui.tv(ctx, "💧" + day.optInt("pop") + "%", 11, false, 0xFF0EA5E9),
                    Ui.lp(Ui.dp(ctx, 50), WRAP_CONTENT));
            dr.addView(Ui.tv(ctx, deg(day.optDouble("min")), 13, true, Ui.muted(ctx)),
                    Ui.lp(Ui.dp(ctx, 36), WRAP_CONTENT));

            // range bar
            FrameLayout track = new FrameLayout(ctx);
            track.setBackground(Ui.gradient(Ui.chipColor(ctx), Ui.chipColor(ctx), 6, ctx));
            View fill = new View(ctx);
            fill.setBackground(Ui.gradient(0xFF38BDF8, 0xFFF97316, 6, ctx));
            int barW = Ui.dp(ctx, 70);
            // A zero span becomes 1, which avoids dividing by zero when every day has the same min
            // and max.
            double span = wkMax - wkMin; if (span == 0) span = 1;
            // Both width and offset scale to the 70 dp bar. With a week range of 20–40 and a day
            // of 25–35, width is 10 × 70/20 = 35 dp and the left margin is 5 × 70/20 = 17 dp.
            int w = (int) ((day.optDouble("max") - day.optDouble("min")) * barW / span);
            // The width is at least 8 dp, so a day whose min equals its max still shows a dot. The
            // bar is vertically centred in the 10 dp tall track.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(Ui.dp(ctx, 8), w), Ui.dp(ctx, 8), Gravity.CENTER_VERTICAL);
            lp.leftMargin = (int) ((day.optDouble("min") - wkMin) * barW / span);
            track.addView(fill, lp);
            dr.addView(track, Ui.lp(Ui.dp(ctx, 78), Ui.dp(ctx, 10)));

            dr.addView(Ui.tv(ctx, deg(day.optDouble("max")), 13, true, Ui.text(ctx)),
                    Ui.lp(ctx, Ui.dp(ctx, 40), WRAP_CONTENT, 8, 0, 0, 0));
            wl.addView(dr);
        }
        wc.addView(wl);
        box.addView(wc, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 0));

        // Air quality
        if (aqi != null) {
            section(getString(R.string.w_air));
            MaterialCardView ac = Ui.card(ctx);
            LinearLayout al = Ui.row(ctx); al.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));
            // The server's colour string is passed with the brand colour as the fallback, and it
            // tints both the badge and the label.
            int col = Ui.color(aqi.optString("color"), ctx.getColor(R.color.brand));
            LinearLayout badge = Ui.col(ctx); badge.setGravity(Gravity.CENTER);
            badge.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 10), Ui.dp(ctx, 16), Ui.dp(ctx, 10));
            badge.setBackground(Ui.gradient(col, col, 18, ctx));
            badge.addView(Ui.tv(ctx, String.valueOf(aqi.optInt("us")), 30, true, Color.WHITE));
            badge.addView(Ui.tv(ctx, "US AQI", 10, true, Color.WHITE));
            al.addView(badge);
            LinearLayout al2 = Ui.col(ctx); al2.setPadding(Ui.dp(ctx, 14), 0, 0, 0);
            al2.addView(Ui.tv(ctx, aqi.optString("label"), 16, true, col));
            al2.addView(Ui.tv(ctx, aqi.optString("advice") + "  PM2.5 " + Math.round(aqi.optDouble("pm25"))
                    + " · PM10 " + Math.round(aqi.optDouble("pm10")), 12, false, Ui.muted(ctx)),
                    Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 0));
            al.addView(al2, Ui.weight(1));
            ac.addView(al);
            box.addView(ac, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 0));
        }

        // Detail tiles: wind, UV, pressure, humidity, sunrise/sunset
        LinearLayout g1 = Ui.row(ctx), g2 = Ui.row(ctx), g3 = Ui.row(ctx);
        // Tiles are built here but added to box only after the sun and compass cards. tile puts
        // two per row.
        tile(g1, getString(R.string.w_wind), Math.round(cur.optDouble("wind")) + " km/h",
                "from " + compass(cur.optDouble("dir")) + " · gusts " + Math.round(cur.optDouble("gust")));
        tile(g1, getString(R.string.w_uv), String.valueOf(Math.round(today.optDouble("uv"))), "Peak today");
        tile(g2, getString(R.string.w_pressure), Math.round(cur.optDouble("pressure")) + " hPa", "Sea level");
        tile(g2, getString(R.string.w_humidity), Math.round(cur.optDouble("humidity")) + "%",
                "Cloud " + Math.round(cur.optDouble("cloud")) + "%");
        tile(g3, "🌅", clock(today.optString("sunrise")), "Sunrise");
        tile(g3, "🌇", clock(today.optString("sunset")), "Sunset");

        // Sun arc + wind compass
        try {
            // Missing or short sunrise/sunset strings make mins throw. The sun arc and compass
            // cards are then skipped, while the tiles and footer are still added.
            String sr = today.optString("sunrise"), ss = today.optString("sunset");
            int sunrM = mins(sr), sunsM = mins(ss);
            // "Now" is taken from the first hourly entry's time, not the device clock. Without
            // hours it equals sunrise, so the arc starts at 0.
            int nowM = (hours != null && hours.length() > 0) ? mins(hours.optJSONObject(0).optString("t")) : sunrM;
            boolean sunUp = nowM >= sunrM && nowM <= sunsM;
            // Fraction of daylight gone. With sunrise 360, sunset 1080 and now 900, it is (900 −
            // 360)/720 = 0.75, and left = 180 shows "3h 0m". Outside daylight, the night label
            // replaces the remaining time.
            double prog = (sunsM > sunrM) ? (double) (nowM - sunrM) / (sunsM - sunrM) : 0;
            int left = Math.max(0, sunsM - nowM);
            LinearLayout sc = Ui.col(ctx);
            SunArcView arc = new SunArcView(ctx);
            arc.set(prog, sunUp, "🌅 " + clock(sr), "🌇 " + clock(ss),
                    sunUp ? (left / 60) + "h " + (left % 60) + "m " + getString(R.string.daylight_left) : "🌙");
            sc.addView(arc);
            MaterialCardView arcCard = Ui.card(ctx);
            arcCard.addView(sc);
            box.addView(arcCard, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 4, 16, 10));

            MaterialCardView compCard = Ui.card(ctx);
            LinearLayout compRow = Ui.row(ctx);
            compRow.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));
            CompassView comp = new CompassView(ctx);
            comp.set(cur.optDouble("dir"));
            compRow.addView(comp);
            LinearLayout cwt = Ui.col(ctx); cwt.setPadding(Ui.dp(ctx, 16), 0, 0, 0);
            cwt.addView(Ui.tv(ctx, getString(R.string.w_wind), 13, true, Ui.muted(ctx)));
            cwt.addView(Ui.tv(ctx, Math.round(cur.optDouble("wind")) + " km/h "
                    + compass(cur.optDouble("dir")), 22, true, Ui.text(ctx)));
            cwt.addView(Ui.tv(ctx, "Gusts " + Math.round(cur.optDouble("gust")) + " km/h", 13, false, Ui.muted(ctx)));
            compRow.addView(cwt, Ui.weight(1));
            compCard.addView(compRow);
            box.addView(compCard, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 10));
        } catch (Exception ignored) { }
        // A blank heading used as vertical spacing before the tile rows.
        section(" ");
        for (LinearLayout g : new LinearLayout[]{g1, g2, g3})
            box.addView(g, Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 10));

        // A fixed attribution and advisory line always ends the screen.
        box.addView(Ui.tv(ctx, "Forecast data: Open-Meteo. Forecasts can change; for warnings follow the India Meteorological Department (IMD).", 11, false, Ui.muted(ctx)),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 18, 8, 18, 0));
    }

    // ---- widgets -----------------------------------------------------------------

    private TextView smallBtn(String text, View.OnClickListener l) {
        Context ctx = requireContext();
        TextView b = Ui.tv(ctx, text, 13, true, Ui.text(ctx));
        b.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
        // A pill shape from a very large corner radius on a flat chip-coloured fill.
        b.setBackground(Ui.gradient(Ui.chipColor(ctx), Ui.chipColor(ctx), 99, ctx));
        b.setOnClickListener(l);
        return b;
    }

    private TextView chip(String text, int fg) {
        Context ctx = requireContext();
        TextView c = Ui.tv(ctx, text, 13, true, fg);
        c.setGravity(Gravity.CENTER);
        c.setPadding(0, Ui.dp(ctx, 9), 0, Ui.dp(ctx, 9));
        // Translucent white, so the chip shows on both light and dark sky gradients.
        c.setBackground(Ui.gradient(0x33FFFFFF, 0x33FFFFFF, 14, ctx));
        return c;
    }

    /**
     * Minutes since midnight from the hh:mm after 'T', so "T06:45" gives 6 × 60 + 45 = 405. With
     * no 'T', indexOf gives -1 and parsing starts at index 0, so a bare "06:45" also works.
     */
    private static int mins(String t) { int i = t.indexOf('T'); return Integer.parseInt(t.substring(i + 1, i + 3)) * 60 + Integer.parseInt(t.substring(i + 4, i + 6)); }

    private void section(String h) {
        Context ctx = requireContext();
        // Headings go straight into box, so their place is set by when render calls this.
        box.addView(Ui.tv(ctx, h, 18, true, Ui.text(ctx)),
                Ui.lp(ctx, MATCH_PARENT, WRAP_CONTENT, 16, 20, 16, 8));
    }

    private void tile(LinearLayout parent, String label, String value, String note) {
        Context ctx = requireContext();
        MaterialCardView c = Ui.card(ctx);
        LinearLayout cl = Ui.col(ctx); cl.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        cl.addView(Ui.tv(ctx, label.toUpperCase(), 11, true, Ui.muted(ctx)));
        cl.addView(Ui.tv(ctx, value, 20, true, Ui.text(ctx)),
                Ui.lp(ctx, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 0, 2));
        cl.addView(Ui.tv(ctx, note, 12, false, Ui.muted(ctx)));
        c.addView(cl);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        // Only the first tile in a row gets a 10 dp right margin. With weight 1 each, two tiles
        // split the row equally.
        if (parent.getChildCount() == 0) lp.rightMargin = Ui.dp(ctx, 10);
        parent.addView(c, lp);
    }

    // ---- search dialog (native) ---------------------------------------------------

    private void searchDialog() {
        Context ctx = requireContext();
        LinearLayout l = Ui.col(ctx);
        l.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 12), Ui.dp(ctx, 20), 0);
        EditText q = new EditText(ctx);
        q.setHint(R.string.w_search);
        q.setSingleLine(true);
        l.addView(q);
        ListView lv = new ListView(ctx);
        // labels and items are parallel lists. A tapped row's position indexes items directly.
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        android.widget.ArrayAdapter<String> adapter =
                new android.widget.ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, labels);
        lv.setAdapter(adapter);
        l.addView(lv, Ui.lp(MATCH_PARENT, Ui.dp(ctx, 260)));

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.w_search).setView(l)
                .setNegativeButton(android.R.string.cancel, null).create();
        // Picking a result changes the place and reloads. It is saved to preferences only when
        // that load returns a response not marked fromCache.
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            JSONObject it = items.get(pos);
            lat = it.optDouble("lat"); lon = it.optDouble("lon");
            name = it.optString("name"); havePlace = true;
            dialog.dismiss();
            // Restoring the one-child skeleton lets err show its failure message if this load
            // fails.
            skeleton();
            loadWeather(false);
        });
        q.addTextChangedListener(new TextWatcher() {
            // The last scheduled search, kept so the next keystroke can unschedule it.
            Runnable r;
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int af) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable e) {
                // Debounce: every edit removes the pending search, and a request goes out only
                // after 300 ms without typing. Text shorter than two characters schedules nothing
                // and leaves the list as it was.
                if (r != null) handler.removeCallbacks(r);
                String text = e.toString().trim();
                if (text.length() < 2) return;
                r = () -> {
                    // Drops an in-flight search so older results cannot replace newer ones.
                    if (searchCall != null) searchCall.cancel();
                    searchCall = Api.get(
                            Api.base() + "/api/weather/search?q=" + Api.enc(text), false,
                            new Api.Cb() {
                                @Override public void ok(JSONObject res, boolean fc) {
                                    // Both lists are cleared and refilled in place because the
                                    // adapter holds the labels list itself. notifyDataSetChanged
                                    // then redraws it.
                                    labels.clear(); items.clear();
                                    JSONArray arr = res.optJSONArray("items");
                                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                                        JSONObject it = arr.optJSONObject(i);
                                        if (it == null) continue;
                                        items.add(it);
                                        // Null entries are skipped so the two lists stay aligned.
                                        // The region text is appended only when non-empty.
                                        labels.add(it.optString("name") + (it.optString("admin").isEmpty() ? "" : "  ·  " + it.optString("admin")));
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                // Search failures are ignored, leaving the previous results
                                // listed.
                                @Override public void err(String msg) { }
                            });
                };
                handler.postDelayed(r, 300);
            }
        });
        dialog.show();
    }
}
