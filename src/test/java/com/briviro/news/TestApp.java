package com.briviro.news;

import java.lang.reflect.Field;

/**
 * The Application of every test (robolectric.properties): each test is a fresh install, so the static state that
 * App, its helpers and AppCompat keep for a process's life is dropped before App starts again.
 */
public class TestApp extends App {
    @Override public void onCreate() {
        try {
            for (Class<?> c : new Class<?>[]{Prefs.class, Api.class, Auth.class, AppLock.class})
                for (Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isFinal(f.getModifiers()) || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(null, f.getType() == long.class ? (Object) 0L : f.getType() == boolean.class ? (Object) false : f.getType().isPrimitive() ? f.get(null) : null);
                }
            // Screens of earlier tests are gone with their process: a theme or locale change must not recreate them.
            Field screens = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            screens.setAccessible(true);
            ((java.util.Collection<?>) screens.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        super.onCreate();
    }
}
