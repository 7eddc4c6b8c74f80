/*
 * Checks the app lock on MainActivity through Robolectric's biometric prompt shadow. Each test
 * first resets AppLock's private static fields by reflection. The away() helper rewinds the stored
 * leave time, so the 30 second grace is tested without waiting. The main test takes one activity
 * controller through locking, unlocking, a short absence, a long absence and a cancelled prompt,
 * in that order.
 */
package com.briviro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** App lock: with the setting on, the app is covered until the reader unlocks; 30 s grace after leaving. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Before public void fresh() throws Exception {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        // AppLock keeps its state in statics, which outlive a test in the same sandbox.
        field("left").set(null, 0L);
        field("showing").set(null, false);
    }

    /** Moves the time the app was left back by the given seconds, as if the reader was away that long. */
    private static void away(int s) throws Exception {
        // Reads the stored leave time and subtracts s seconds in milliseconds, so away(31)
        // subtracts 31000. The 1000L keeps the product a long.
        field("left").set(null, (long) field("left").get(null) - s * 1000L);
    }

    private static Field field(String n) throws Exception {
        Field f = AppLock.class.getDeclaredField(n);
        // setAccessible lets the test read and write the private statics.
        f.setAccessible(true);
        return f;
    }

    @Test public void lockedUntilUnlockedThenGraceThenPromptAgain() throws Exception {
        Prefs.putBool("lock", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        // Idling the main looper runs the posted work that shows the prompt before the asserts
        // look for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get().getString(R.string.lock_prompt), ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        // Two children under content means the app's own view plus a cover, and the cover must be
        // clickable.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1).isClickable());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());

        c.pause().stop();
        // Twenty seconds is inside the 30 second grace, so resuming brings no prompt and no cover.
        away(20);
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(1, content.getChildCount());

        c.pause().stop();
        // Thirty-one seconds is past the grace, so the cover returns. Cancelling the prompt then
        // finishes the activity.
        away(31);
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, content.getChildCount());
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    @Test public void offMeansNoPrompt() {
        // With the lock setting off, no prompt appears and the activity keeps running.
        Prefs.putBool("lock", false);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(m.isFinishing());
    }
}
