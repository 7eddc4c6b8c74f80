/*
 * Drives SettingsActivity under Robolectric by finding rows through their visible label, then
 * checks both the saved preference and what the screen shows afterwards. Rows that open a choice
 * dialog go through pick, which taps the row and then clicks an item in the newest AlertDialog's
 * list; switches and action rows go through tap. Both helpers idle the main looper so posted work
 * finishes before the asserts, and both rely on text, a depth-first search for the first TextView
 * whose text equals a string. Theme checks read a freshly built activity, since a running one
 * keeps the theme it was created with.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: theme (dark, AMOLED), reading, data and app lock rows change what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Item indices count from zero in the dialog's list, so 3 is the fourth choice; the test
     * expects it to be AMOLED, which also sets night mode on.
     */
    @Test public void choicesAreSavedAndApplied() {
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pick(s, R.string.theme, 3);
        assertEquals("amoled", Prefs.theme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The new activity is created under the saved AMOLED theme, so its black background, light
        // text and the AMOLED label on the theme row show the choice is read back.
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Color.BLACK, Ui.attr(s, android.R.attr.colorBackground));
        // Luminance runs from 0 to 1, so above 0.8 means near-white text.
        assertTrue("night text is light", Color.luminance(Ui.text(s)) > 0.8f);
        assertTrue(text(s.getWindow().getDecorView(), s.getString(R.string.theme_amoled)) != null);

        // The fourth text size is a scale of 1.3, which the row shows as 130%.
        pick(s, R.string.text_size, 3);
        assertEquals(1.3f, Prefs.textScale(), 0.001f);
        assertTrue(text(s.getWindow().getDecorView(), "130%") != null);
        tap(s, R.string.font);
        assertTrue(Prefs.serif());
        pick(s, R.string.spacing, 2);
        assertTrue(text(s.getWindow().getDecorView(), s.getString(R.string.sp_relaxed)) != null);

        tap(s, R.string.data_saver);
        assertTrue(Prefs.dataSaver());
        // A history entry built from an empty JSON object gives the clear-history row something to
        // remove.
        Prefs.addHistory(Story.from(new org.json.JSONObject()));
        tap(s, R.string.menu_history);
        assertTrue(Prefs.history().isEmpty());
        tap(s, R.string.clear_cache);
        assertEquals(s.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test public void appLockRowOnlyWithBiometrics() {
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(s, R.string.lock_desc);
        assertTrue(Prefs.bool("lock", false));
        // The label's grandparent is the row, whose tag holds its MaterialSwitch; the switch must
        // follow the saved lock flag.
        View row = (View) text(s.getWindow().getDecorView(), s.getString(R.string.lock_desc)).getParent().getParent();
        assertTrue(((MaterialSwitch) row.getTag()).isChecked());
        tap(s, R.string.lock_desc);
        assertFalse(Prefs.bool("lock", false));
        // Robolectric's shadow of the BiometricManager is told that nothing can authenticate, so a
        // settings screen built after this must leave the lock row out.
        ShadowBiometricManager bm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        bm.setCanAuthenticate(false);
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(text(s.getWindow().getDecorView(), s.getString(R.string.lock_desc)));
    }

    static void pick(Activity a, int row, int item) {
        tap(a, row);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No child view is passed; both position and id carry the item index.
        lv.performItemClick(null, item, item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int label) {
        // A label usually sits inside a clickable row, so the loop climbs parents until one
        // accepts clicks and clicks that.
        View v = text(a.getWindow().getDecorView(), a.getString(label));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static TextView text(View v, String s) {
        // contentEquals compares characters, so styled text matches the plain string; the search
        // returns the first match in child order, or null if none.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }
}
