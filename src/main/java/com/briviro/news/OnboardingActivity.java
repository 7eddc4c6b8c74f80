/*
 * Shows a first-run screen with a logo, a language choice and section chips that can be followed,
 * then marks onboarding as done. The language buttons highlight the code that matches
 * Prefs.lang(); picking the other one stores it, applies the locale and recreates the activity so
 * all strings load again. Section chips come from the config request and write through
 * Prefs.toggleFollow. The start button and the skip text both call done(), which sets the
 * onboarded flag, calls Scheduler.sync and finishes.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First-run screen: pick the language and the sections to follow.
 */
public class OnboardingActivity extends ScreenActivity {

    /**
     * Holds the section chips; the config callback clears and refills it.
     */
    private ChipGroup chips;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen("", true);
        tb.setNavigationIcon(null);

        /** No toolbar title — the logo below is the header. */
        LinearLayout head = Ui.logo(this, 30);
        head.setGravity(Gravity.CENTER);
        body.addView(head, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 22, 20, 6));
        TextView t = Ui.tv(this, getString(R.string.onb_title), 26, true, Ui.text(this));
        t.setGravity(Gravity.CENTER);
        body.addView(t, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 10, 20, 2));
        TextView sub = Ui.tv(this, getString(R.string.onb_sub), 14, false, Ui.muted(this));
        sub.setGravity(Gravity.CENTER);
        body.addView(sub, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 28, 0, 28, 12));

        body.addView(SettingsUi.header(this, getString(R.string.onb_lang)));
        LinearLayout lr = Ui.row(this);
        lr.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        // Each button gets width 0 here and weight 1 on the next line, so the two split the row
        // equally.
        lr.addView(langBtn("English", "en"), Ui.lp(this, 0, Ui.dp(this, 52), 0, 0, 6, 0));
        ((LinearLayout.LayoutParams) lr.getChildAt(0).getLayoutParams()).weight = 1;
        lr.addView(langBtn("हिंदी", "hi"), Ui.lp(this, 0, Ui.dp(this, 52), 6, 0, 0, 0));
        ((LinearLayout.LayoutParams) lr.getChildAt(1).getLayoutParams()).weight = 1;
        body.addView(lr);

        body.addView(SettingsUi.header(this, getString(R.string.pick_interests)));
        chips = new ChipGroup(this);
        chips.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        body.addView(chips);
        Api.get(Api.v1("config"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) {
                JSONArray ss = d.optJSONArray("sections");
                // Clearing first means a repeated callback replaces the chips instead of adding a
                // second set.
                chips.removeAllViews();
                for (int i = 0; ss != null && i < ss.length(); i++) {
                    JSONObject o = ss.optJSONObject(i); if (o == null) continue;
                    Chip chip = new Chip(OnboardingActivity.this);
                    chip.setText(o.optString("name"));
                    chip.setCheckable(true);
                    chip.setChecked(Prefs.following(o.optString("slug")));
                    chip.setOnCheckedChangeListener((b, on) -> {
                        // toggleFollow flips the stored state, so it runs only when the chip and
                        // the stored state disagree; an event that changes nothing leaves the
                        // follow as it is.
                        if (on != Prefs.following(o.optString("slug")))
                            Prefs.toggleFollow(o.optString("slug"));
                    });
                    chips.addView(chip);
                }
            }
            @Override public void err(String m) {}
        });

        Button go = new Button(this);
        go.setText(R.string.onb_start); go.setAllCaps(false);
        go.setTextColor(Color.WHITE);
        go.setBackgroundTintList(Ui.tint(getColor(R.color.brand)));
        go.setOnClickListener(x -> done());
        body.addView(go, Ui.lp(this, MATCH_PARENT, Ui.dp(this, 54), 20, 24, 20, 4));
        TextView skip = Ui.tv(this, getString(R.string.not_now), 14, true, Ui.muted(this));
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        skip.setOnClickListener(x -> done());
        body.addView(skip);
    }

    private Button langBtn(String label, String code) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false);
        // The button whose code matches the stored language gets the brand tint and white text;
        // the other gets the chip colour.
        boolean on = code.equals(Prefs.lang());
        b.setBackgroundTintList(Ui.tint(on ? getColor(R.color.brand) : Ui.chipColor(this)));
        b.setTextColor(on ? Color.WHITE : Ui.text(this));
        b.setOnClickListener(x -> {
            // Tapping the language already in use does nothing, which avoids a needless recreate.
            if (code.equals(Prefs.lang())) return;
            Prefs.setLang(code);
            // Recreating after the locale is applied reloads every text in the new language;
            // done() has not run, so onboarding is still pending.
            App.applyLocale(); recreate();
        });
        return b;
    }

    private void done() {
        // The onboarded flag is set on both the start and the skip path.
        Prefs.putBool("onboarded", true);
        Scheduler.sync(this);
        finish();
    }
}
