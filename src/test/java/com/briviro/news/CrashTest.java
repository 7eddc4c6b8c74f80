/*
 * Throws an uncaught exception on a worker thread, then launches MainActivity and checks the crash
 * report dialog. The dialog must contain the exception text, and no activity with a component may
 * be started alongside it. Its neutral button copies the report to the clipboard and clears the
 * saved crash. A later launch must not show the report again.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A crash is saved by the app's handler and offered as a report on the next launch, once. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test public void crashIsReportedOnNextLaunchOnce() throws Exception {
        // Throwing on a separate thread reaches the app's handler without failing the test thread.
        // The join makes sure the crash is saved before the launch.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom in worker"); });
        t.start();
        t.join();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains("IllegalStateException: boom in worker"));
        // The report replaces onboarding on this launch.
        for (android.content.Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());

        // The neutral button copies the report. Afterwards CrashReporter.read returns null and the
        // clipboard holds the message.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        ClipboardManager cb = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNull(CrashReporter.read(RuntimeEnvironment.getApplication()));
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().contains("boom in worker"));

        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The latest dialog is still the first one, so the second launch showed no new report.
        assertEquals(d, ShadowDialog.getLatestDialog());
    }
}
