package com.briviro.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: wait as the app's network callbacks arrive, find views, read strings and started screens. */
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

    static String s(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /** Every view under root that p accepts, root first. */
    static List<View> views(View root, Predicate<View> p) {
        List<View> out = new ArrayList<>();
        if (p.test(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), p));
        return out;
    }

    /** The next screen of class c that the app started, skipping choosers and other screens. */
    static Intent started(Class<?> c) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        throw new AssertionError(c.getSimpleName() + " was not started");
    }
}
