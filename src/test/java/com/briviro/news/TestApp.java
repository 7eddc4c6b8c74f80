package com.briviro.news;

import java.lang.reflect.Field;

/**
 * The Application of every test (robolectric.properties): each test is a fresh install, so the static state that
 * App and its helpers keep for a process's life is dropped before App starts again.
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
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
        super.onCreate();
    }
}
