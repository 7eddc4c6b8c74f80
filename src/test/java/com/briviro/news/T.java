package com.briviro.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until a condition holds, as the app's network callbacks arrive. */
final class T {
    private T() {}

    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            try { Thread.sleep(40); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
