package com.briviro.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (bash app.sh start): launches the app from its launcher Activity as a phone would, passes
 * onboarding with its start button as a new user does, then prints the Home tab's visible text, saves a PNG of
 * the screen to target/home.png, and prints the feed's text after one swipe up. Not part of the test suite's name
 * pattern; run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi", application = App.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next;
        while ((next = shadowOf(main.get()).getNextStartedActivity()) != null && next.getComponent() == null) { }
        if (next != null && OnboardingActivity.class.getName().equals(next.getComponent().getClassName())) {
            main.pause().stop();
            ActivityController<OnboardingActivity> onb = Robolectric.buildActivity(OnboardingActivity.class, next).setup();
            click(onb.get().getWindow().getDecorView(), onb.get().getString(R.string.onb_start));
            onb.pause().stop().destroy();
            main.restart().start().resume();
        }
        RecyclerView list = main.get().findViewById(R.id.list);
        T.until(() -> list.findViewById(R.id.title) != null);
        View root = main.get().getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println(text);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + png.getAbsolutePath());
        // The user swipes the feed up once to read the next headlines.
        list.scrollBy(0, list.getHeight());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        text.setLength(0);
        visibleText(list, text);
        System.out.println("-- after one swipe --\n" + text);
    }

    private static boolean click(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static void visibleText(View v, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleText(((ViewGroup) v).getChildAt(i), out);
    }
}
