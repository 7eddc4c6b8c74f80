package com.briviro.news;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.color.DynamicColors;

/** All screens derive from this so the theme is applied before super.onCreate: the AMOLED
 *  overlay and, when enabled, Material dynamic colors. */
public abstract class BaseActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s) {
        // Both are applied before super.onCreate so the activity's views are created with this
        // theme. applyStyle with true overrides the base theme's values.
        if ("amoled".equals(Prefs.theme())) getTheme().applyStyle(R.style.ThemeOverlay_TR_Amoled, true);
        if (Prefs.bool("dynamic", false)) DynamicColors.applyToActivityIfAvailable(this);
        super.onCreate(s);
    }
}
