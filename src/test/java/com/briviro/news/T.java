package com.briviro.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: wait as the app's network callbacks arrive, find views, read strings and started screens, change replies. */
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

    /** The value of o's own field of that name, private ones too. */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    interface Edit { String apply(String body) throws Exception; }

    /**
     * From now on the app's requests whose "METHOD url" the pattern finds get the site's reply as edit gives it back
     * (edit may wait, to make it late); with a null edit the site is not asked and the request fails as a refused one.
     */
    static void reply(String pattern, Edit edit) throws Exception {
        Pattern p = Pattern.compile(pattern);
        HomeTest.set(Api.class, "http", Api.client().newBuilder().addInterceptor(ch -> {
            Request q = ch.request();
            if (!p.matcher(q.method() + " " + q.url()).find()) return ch.proceed(q);
            if (edit == null) return new Response.Builder().request(q).protocol(Protocol.HTTP_1_1).code(503).message("refused")
                    .body(ResponseBody.create("{\"error\":\"Try again later\"}", MediaType.get("application/json"))).build();
            Response r = ch.proceed(q);
            try {
                return r.newBuilder().body(ResponseBody.create(edit.apply(r.body().string()), r.body().contentType())).build();
            } catch (Exception e) { throw new IOException(e); }
        }).build());
    }
}
