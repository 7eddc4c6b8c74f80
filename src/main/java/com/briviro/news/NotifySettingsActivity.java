/*
 * Builds the notification settings screen from stored preferences and redraws it after every
 * change. build() clears the body and re-adds each group; switches and pickers write through
 * Prefs, usually call Scheduler.sync, and then call build again so every row shows the new value.
 * onCreate fetches the section and team lists into cats and teams, which pickMany later offers as
 * multi-choice dialogs; until a list arrives, pickMany only shows a loading toast. Turning the
 * master switch on can first go through the POST_NOTIFICATIONS permission prompt, whose callback
 * either completes the change or redraws the unchanged switch.
 */
package com.briviro.news;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifySettingsActivity extends ScreenActivity {

    /**
     * Callback for the permission prompt: a grant finishes turning alerts on through master(true),
     * while a denial shows a toast and rebuilds, which redraws the master switch from the
     * preference that was never changed.
     */
    private final ActivityResultLauncher<String> perm =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> {
                if (g) { master(true); }
                else { Toast.makeText(this, R.string.alerts_denied, Toast.LENGTH_LONG).show(); build(); }
            });

    /**
     * Pairs of {stored key, shown label} for the two pickers; they start empty so pickMany can
     * tell that a list has not loaded yet.
     */
    private String[][] cats = new String[0][], teams = new String[0][];

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.set_notif), true);
        build();

        // Each section object becomes {slug, name}; the array is replaced only when the response
        // has a sections array, so an error or a missing key leaves the previous list in place.
        Api.get(Api.v1("config"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) {
                JSONArray ss = d.optJSONArray("sections");
                if (ss != null) {
                    cats = new String[ss.length()][];
                    for (int i = 0; i < ss.length(); i++)
                        cats[i] = new String[]{ ss.optJSONObject(i).optString("slug"),
                                               ss.optJSONObject(i).optString("name") };
                }
            }
            @Override public void err(String m) {}
        });
        Api.get(Api.v1("topics"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) {
                JSONArray ts = d.optJSONArray("teams");
                if (ts != null) {
                    teams = new String[ts.length()][];
                    // Teams arrive as plain strings, so the same text serves as both the stored
                    // key and the shown label.
                    for (int i = 0; i < ts.length(); i++)
                        teams[i] = new String[]{ ts.optString(i), ts.optString(i) };
                }
            }
            @Override public void err(String m) {}
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The child-count check skips the first resume, since onCreate has already built; later
        // resumes redraw so the permission row and the price alert count match whatever changed on
        // other screens.
        if (body != null && body.getChildCount() > 0) build();
    }

    /** Master alerts switch. Turning on records the current time as the last breaking check. */
    private void master(boolean on) {
        Prefs.setAlerts(on);
        if (on) Prefs.setLastBreaking(System.currentTimeMillis());
        // Both turning on and turning off resync before the redraw; with alerts off, build stops
        // right after the master switch.
        Scheduler.sync(this);
        build();
    }

    /**
     * Zero-pads both parts with a fixed US locale, so hm(8, 5) gives "08:05" on any device.
     */
    private String hm(int h, int m) { return String.format(Locale.US, "%02d:%02d", h, m); }

    private void sync() { Scheduler.sync(this); }
    /**
     * Shared handler for plain boolean switches: store the value, resync, then redraw.
     */
    private void toggle(String key, boolean v) { Prefs.putBool(key, v); sync(); build(); }

    private void build() {
        // Every row is removed and created again, so no row keeps a stale value, but each change
        // redraws the whole screen.
        body.removeAllViews();
        // granted is read once per build and captured by the master switch lambda, so only the
        // next build refreshes it.
        boolean granted = Notifier.canPost(this);

        /** Alerts are on but the app may not post notifications: offer the system settings page. */
        if (Prefs.alerts() && !granted) {
            body.addView(SettingsUi.group(this, SettingsUi.row(this, R.drawable.ic_alert,
                    getString(R.string.n_perm_off), getString(R.string.n_open_sys), v ->
                            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())))));
        }

        // Shows the pref, so it can always be turned off; a revoked permission is told by the row
        // above.
        body.addView(SettingsUi.group(this, SettingsUi.switchRow(this,
                getString(R.string.n_master), getString(R.string.alerts_desc),
                Prefs.alerts(), on -> {
                    // Turning off needs no permission and is applied at once.
                    if (!on) { master(false); return; }
                    // Only Android 13 (TIRAMISU) and later has the runtime POST_NOTIFICATIONS
                    // permission; on older versions, or when posting is already allowed, the
                    // switch applies directly. After launch the preference is still unchanged; the
                    // perm callback completes the change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted) {
                        perm.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                    master(true);
                })));

        // Every group below appears only while alerts are on.
        if (!Prefs.alerts()) return;

        body.addView(SettingsUi.header(this, getString(R.string.menu_sections)));
        // The categories row shows the n_all_cats text when the stored list is empty and otherwise
        // the count, so three chosen slugs show "3".
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.n_breaking), null,
                        Prefs.bool("n_breaking", true), on -> toggle("n_breaking", on)),
                SettingsUi.row(this, 0, getString(R.string.n_cats),
                        Prefs.list("n_cats").isEmpty() ? getString(R.string.n_all_cats)
                                : "" + Prefs.list("n_cats").size(),
                        v -> pickMany(getString(R.string.n_cats), cats, "n_cats"))));

        body.addView(SettingsUi.group(this, SettingsUi.switchRow(this,
                getString(R.string.n_follow), getString(R.string.n_follow_desc),
                Prefs.bool("n_follow", true), on -> toggle("n_follow", on))));

        body.addView(SettingsUi.header(this, getString(R.string.menu_briefing)));
        // The time row falls back to 08:00 when nothing is stored; a picked time saves hour and
        // minute under separate keys, then resyncs and redraws.
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.n_briefing), getString(R.string.n_briefing_desc),
                        Prefs.bool("n_briefing", false), on -> toggle("n_briefing", on)),
                SettingsUi.row(this, 0, getString(R.string.n_time),
                        hm(Prefs.num("n_briefing_hour", 8), Prefs.num("n_briefing_min", 0)),
                        v -> new TimePickerDialog(this, (tp, h, m) -> {
                            Prefs.putNum("n_briefing_hour", h);
                            Prefs.putNum("n_briefing_min", m);
                            sync(); build();
                        }, Prefs.num("n_briefing_hour", 8), Prefs.num("n_briefing_min", 0), true)
                                .show())));

        body.addView(SettingsUi.header(this, getString(R.string.tab_weather)));
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.n_weather), getString(R.string.n_weather_desc),
                        Prefs.bool("n_weather", false), on -> toggle("n_weather", on)),
                SettingsUi.switchRow(this, getString(R.string.n_rain), getString(R.string.n_rain_desc),
                        Prefs.bool("n_rain", false), on -> toggle("n_rain", on))));

        body.addView(SettingsUi.header(this, getString(R.string.tab_cricket)));
        // The teams row reuses the n_all_cats text when no team is chosen, and otherwise shows the
        // count.
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.n_cricket), getString(R.string.n_cricket_desc),
                        Prefs.bool("n_cricket", false), on -> toggle("n_cricket", on)),
                SettingsUi.row(this, 0, getString(R.string.n_teams),
                        Prefs.list("n_teams").isEmpty() ? getString(R.string.n_all_cats)
                                : "" + Prefs.list("n_teams").size(),
                        v -> pickMany(getString(R.string.n_teams), teams, "n_teams"))));

        body.addView(SettingsUi.header(this, getString(R.string.n_price)));
        // The count is the length of the stored price alert list; tapping opens WatchlistActivity,
        // and onResume redraws this count on return.
        body.addView(SettingsUi.group(this, SettingsUi.row(this, 0, getString(R.string.n_price),
                "" + Prefs.priceAlerts().length(),
                v -> startActivity(new Intent(this, WatchlistActivity.class)))));

        body.addView(SettingsUi.header(this, getString(R.string.n_quiet)));
        // Quiet hours are stored as minutes after midnight, so the defaults 1380 and 420 split by
        // /60 and %60 into 23:00 and 07:00; the description string gets both times filled in.
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.n_quiet),
                        getString(R.string.n_quiet_desc,
                                hm(Prefs.num("n_quiet_from", 1380) / 60, Prefs.num("n_quiet_from", 1380) % 60),
                                hm(Prefs.num("n_quiet_to", 420) / 60, Prefs.num("n_quiet_to", 420) % 60)),
                        Prefs.bool("n_quiet", false), on -> { Prefs.putBool("n_quiet", on); build(); }),
                SettingsUi.row(this, 0, getString(R.string.n_from),
                        hm(Prefs.num("n_quiet_from", 1380) / 60, Prefs.num("n_quiet_from", 1380) % 60),
                        v -> quiet("n_quiet_from", 1380)),
                SettingsUi.row(this, 0, getString(R.string.n_to),
                        hm(Prefs.num("n_quiet_to", 420) / 60, Prefs.num("n_quiet_to", 420) % 60),
                        v -> quiet("n_quiet_to", 420))));

        /** Sends a test notification on the breaking channel. */
        body.addView(SettingsUi.group(this, SettingsUi.row(this, R.drawable.ic_bell_ring,
                getString(R.string.n_test), null, v ->
                        Notifier.show(this, Notifier.BREAKING, 9001, getString(R.string.n_test_title),
                                getString(R.string.n_test_body), 0L, null, null, null))));
    }

    /**
     * Opens a 24-hour picker at the stored minute count and writes back h*60+min; picking 22:30
     * stores 1350.
     */
    private void quiet(String key, int def) {
        int m = Prefs.num(key, def);
        new TimePickerDialog(this, (tp, h, min) -> {
            Prefs.putNum(key, h * 60 + min);
            build();
        }, m / 60, m % 60, true).show();
    }

    /**
     * Boxes are ticked by matching stored keys against items[i][0], while the dialog shows
     * items[i][1]. Ticks change only the local copy sel, so Cancel throws them away and only Done
     * writes the list and redraws. A stored key that no longer appears in items stays in sel and
     * is saved again.
     */
    private void pickMany(String title, String[][] items, String key) {
        if (items.length == 0) { Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).show(); return; }
        List<String> sel = new ArrayList<>(Prefs.list(key));
        String[] names = new String[items.length]; boolean[] checked = new boolean[items.length];
        for (int i = 0; i < items.length; i++) { names[i] = items[i][1]; checked[i] = sel.contains(items[i][0]); }
        new AlertDialog.Builder(this).setTitle(title)
                .setMultiChoiceItems(names, checked, (d, i, c) -> {
                    if (c) sel.add(items[i][0]); else sel.remove(items[i][0]);
                })
                .setPositiveButton(R.string.done, (d, w) -> { Prefs.putList(key, sel); build(); })
                .setNegativeButton(R.string.cancel, null).show();
    }
}
