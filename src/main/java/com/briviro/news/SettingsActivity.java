/*
 * Builds the settings screen as card groups whose rows read their current values from Prefs when
 * drawn and write back to Prefs when tapped or picked. build() clears and refills the whole body,
 * so it runs on every resume and again after in-place changes. Theme and dynamic-color changes
 * call recreate() instead of build().
 */
package com.briviro.news;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Arrays;

/** Settings screen: appearance, reading, notifications, data, app lock and about. */
public class SettingsActivity extends ScreenActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        screen(getString(R.string.menu_settings), true);
    }

    /**
     * Rebuilding here rather than once in onCreate means values changed on another screen, such as
     * the notifications page, show up when the user returns.
     */
    @Override protected void onResume() {
        super.onResume();
        build();
    }

    /**
     * Any stored value other than light, dark or amoled, null included, shows the system label.
     */
    private String themeName() {
        String t = Prefs.theme();
        return getString("light".equals(t) ? R.string.theme_light
                : "dark".equals(t) ? R.string.theme_dark
                : "amoled".equals(t) ? R.string.theme_amoled : R.string.theme_system);
    }

    private void build() {
        // Clearing first keeps repeated calls from stacking duplicate sections.
        body.removeAllViews();
        body.addView(SettingsUi.header(this, getString(R.string.set_appearance)));
        body.addView(SettingsUi.group(this,
                SettingsUi.row(this, R.drawable.ic_language, getString(R.string.edition),
                        getString("hi".equals(Prefs.lang()) ? R.string.hindi : R.string.english),
                        v -> SettingsUi.choose(this, getString(R.string.edition),
                                new String[]{getString(R.string.english), getString(R.string.hindi)},
                                "hi".equals(Prefs.lang()) ? 1 : 0, i -> {
                                    // Index 1 is Hindi and 0 English, matching the item order; the
                                    // preference, app locale and API cache change together.
                                    Prefs.setLang(i == 1 ? "hi" : "en");
                                    AppCompatDelegate.setApplicationLocales(
                                            LocaleListCompat.forLanguageTags(i == 1 ? "hi" : "en"));
                                    Api.clearCache();
                                })),
                SettingsUi.row(this, R.drawable.ic_refresh, getString(R.string.theme), themeName(),
                        v -> SettingsUi.choose(this, getString(R.string.theme),
                                new String[]{getString(R.string.theme_system), getString(R.string.theme_light),
                                        getString(R.string.theme_dark), getString(R.string.theme_amoled)},
                                Arrays.asList("system", "light", "dark", "amoled")
                                        .indexOf(Prefs.theme()), i -> {
                                    // This key array must stay in the same order as the labels and
                                    // the indexOf list; a stored key missing from that list gives
                                    // -1, so the dialog opens with nothing checked.
                                    Prefs.setTheme(new String[]{"system", "light", "dark", "amoled"}[i]);
                                    App.applyTheme();
                                    recreate();
                                }))));
        // Offered only on API 31 and above; toggling it recreates the screen like a theme change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            body.addView(SettingsUi.group(this,
                    SettingsUi.switchRow(this, getString(R.string.dyn_color),
                            getString(R.string.dyn_color_desc), Prefs.bool("dynamic", false),
                            on -> { Prefs.putBool("dynamic", on); recreate(); })));

        /* Reading */
        body.addView(SettingsUi.header(this, getString(R.string.set_reading)));
        // The font row has no dialog: each tap flips the stored font between serif and sans and
        // rebuilds.
        body.addView(SettingsUi.group(this,
                SettingsUi.row(this, R.drawable.ic_text, getString(R.string.text_size),
                        Math.round(Prefs.textScale() * 100) + "%",
                        v -> SettingsUi.choose(this, getString(R.string.text_size),
                                new String[]{"85%", "100%", "115%", "130%", "150%"}, -1, i -> {
                                    // The dialog opens unchecked (-1); picking the third item
                                    // stores 1.15f, and the row label shows round(1.15 × 100) =
                                    // 115%.
                                    Prefs.setTextScale(new float[]{0.85f, 1f, 1.15f, 1.3f, 1.5f}[i]);
                                    build();
                                })),
                SettingsUi.row(this, R.drawable.ic_text, getString(R.string.font),
                        getString(Prefs.serif() ? R.string.font_serif : R.string.font_sans),
                        v -> { Prefs.put("font", Prefs.serif() ? "sans" : "serif"); build(); }),
                SettingsUi.row(this, R.drawable.ic_text, getString(R.string.spacing),
                        getString(Prefs.lineSpacing() < 1.3f ? R.string.sp_compact
                                : Prefs.lineSpacing() > 1.5f ? R.string.sp_relaxed : R.string.sp_normal),
                        v -> SettingsUi.choose(this, getString(R.string.spacing),
                                new String[]{getString(R.string.sp_compact), getString(R.string.sp_normal),
                                        getString(R.string.sp_relaxed)}, -1, i -> {
                                    // Each stored value falls in its own label band: 1.25 is below
                                    // 1.3 (compact), 1.42 lies between 1.3 and 1.5 (normal), 1.65
                                    // is above 1.5 (relaxed); new values must respect these
                                    // thresholds.
                                    Prefs.putSpacing(new float[]{1.25f, 1.42f, 1.65f}[i]);
                                    build();
                                }))));

        /* Notifications */
        body.addView(SettingsUi.header(this, getString(R.string.set_notif)));
        // The "On"/"Off" value is refreshed by the onResume rebuild after the notifications screen
        // closes.
        body.addView(SettingsUi.group(this,
                SettingsUi.row(this, R.drawable.ic_bell_ring, getString(R.string.set_notif),
                        Prefs.alerts() ? "On" : "Off",
                        v -> startActivity(new Intent(this, NotifySettingsActivity.class)))));

        /* Data */
        body.addView(SettingsUi.header(this, getString(R.string.set_data)));
        // The cache row shows Api.cacheBytes() as a short size, then clears, toasts and rebuilds
        // so the size updates; a history tap clears at once with no confirmation, and the count
        // becomes 0.
        body.addView(SettingsUi.group(this,
                SettingsUi.switchRow(this, getString(R.string.data_saver),
                        getString(R.string.data_saver_desc), Prefs.dataSaver(),
                        on -> Prefs.putBool("data_saver", on)),
                SettingsUi.row(this, R.drawable.ic_refresh, getString(R.string.clear_cache),
                        Formatter.formatShortFileSize(this, Api.cacheBytes()),
                        v -> { Api.clearCache(); Toast.makeText(this, R.string.cache_cleared,
                                Toast.LENGTH_SHORT).show(); build(); }),
                SettingsUi.row(this, R.drawable.ic_bookmark, getString(R.string.menu_history),
                        Prefs.history().size() + "", v -> { Prefs.clearHistory(); build(); })));
        // Shown only when AppLock.available is true; the switch just stores the "lock" flag.
        if (AppLock.available(this)) {
            body.addView(SettingsUi.header(this, getString(R.string.lock_app)));
            body.addView(SettingsUi.group(this,
                    SettingsUi.switchRow(this, getString(R.string.lock_app),
                            getString(R.string.lock_desc), Prefs.bool("lock", false),
                            on -> Prefs.putBool("lock", on))));
        }

        /* About */
        body.addView(SettingsUi.header(this, getString(R.string.set_about)));
        // A null listener makes SettingsUi.row leave this row untappable, with no selector
        // background.
        body.addView(SettingsUi.group(this,
                SettingsUi.row(this, R.drawable.ic_pin, getString(R.string.version), "5.4.2", null)));
    }
}
