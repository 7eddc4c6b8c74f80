package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Shared building blocks for settings screens: uppercase section headers,
 * tappable rows, switch rows, rounded cards with hairline separators and a
 * single-choice picker dialog.
 */
final class SettingsUi {
    /**
     * Receives the new checked state of a switch row.
     */
    interface OnSwitch { void changed(boolean on); }
    private SettingsUi() {}

    /** Uppercase muted section label ("GENERAL"). */
    static TextView header(Context c, String title) {
        TextView h = Ui.tv(c, title.toUpperCase(), 12f, true, Ui.muted(c));
        h.setLetterSpacing(0.06f);
        h.setPadding(Ui.dp(c, 20), Ui.dp(c, 18), Ui.dp(c, 20), Ui.dp(c, 6));
        return h;
    }

    /** One row: [icon] [title] [value]; tappable when a listener is given. */
    static LinearLayout row(Context c, @androidx.annotation.DrawableRes int icon,
                            String title, String value, View.OnClickListener click) {
        LinearLayout r = Ui.row(c);
        r.setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14));
        // Only tappable rows get a pressed-state background, so static rows give no touch
        // feedback.
        if (click != null) {
            r.setBackgroundResource(android.R.drawable.list_selector_background);
            r.setOnClickListener(click);
        }
        // An icon of 0 means no icon is shown. The title column still takes the remaining width.
        if (icon != 0) {
            ImageView iv = new ImageView(c);
            iv.setImageResource(icon);
            iv.setColorFilter(Ui.muted(c));
            r.addView(iv, Ui.lp(c, Ui.dp(c, 22), Ui.dp(c, 22), 0, 0, 14, 0));
        }
        LinearLayout mid = Ui.col(c);
        mid.addView(Ui.tv(c, title, 15f, true, Ui.text(c)));
        r.addView(mid, Ui.weight(1));
        // A null value leaves the row with the title only.
        if (value != null) {
            TextView v = Ui.tv(c, value, 13f, false, Ui.muted(c));
            v.setGravity(Gravity.END);
            r.addView(v);
        }
        return r;
    }

    /** A Material 3 switch row "title / subtitle   [ON]". */
    static LinearLayout switchRow(Context c, String title, String sub, boolean on, OnSwitch cb) {
        LinearLayout r = Ui.row(c);
        r.setPadding(Ui.dp(c, 16), Ui.dp(c, 12), Ui.dp(c, 16), Ui.dp(c, 12));
        LinearLayout mid = Ui.col(c);
        mid.addView(Ui.tv(c, title, 15f, true, Ui.text(c)));
        if (sub != null) mid.addView(Ui.tv(c, sub, 12f, false, Ui.muted(c)),
                Ui.lp(c, WRAP_CONTENT, WRAP_CONTENT, 0, 2, 0, 0));
        r.addView(mid, Ui.weight(1));
        MaterialSwitch sw = new MaterialSwitch(c);
        sw.setChecked(on);
        // Only user-driven changes are reported, not programmatic ones.
        sw.setOnCheckedChangeListener((v, b) -> { if (v.isPressed()) cb.changed(b); });
        r.addView(sw);
        // A row tap flips the switch (unpressed, so not reported above) and reports the new state.
        r.setOnClickListener(v -> { sw.performClick(); cb.changed(sw.isChecked()); });
        // The switch is stored as the row's tag so callers can reach it from the returned row.
        r.setTag(sw);
        return r;
    }

    /** Wrap rows in one rounded card with hairline separators. */
    static MaterialCardView group(Context c, View... rows) {
        MaterialCardView g = Ui.card(c);
        LinearLayout col = Ui.col(c);
        // Separators go only between rows, never after the last one. With zero rows the card is
        // empty.
        for (int i = 0; i < rows.length; i++) {
            col.addView(rows[i]);
            if (i < rows.length - 1) {
                View line = new View(c);
                line.setBackgroundColor(Ui.line(c));
                col.addView(line, Ui.lp(c, MATCH_PARENT, Ui.dp(c, 1), 16, 0, 0, 0));
            }
        }
        g.addView(col);
        g.setLayoutParams(Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 16, 0, 16, 4));
        return g;
    }

    /** Simple single-choice picker dialog. */
    static void choose(Context c, String title, String[] items, int checked, OnPick cb) {
        // The dialog is dismissed before the callback runs. A checked value of -1 preselects
        // nothing. Cancel closes the dialog without calling cb.
        new AlertDialog.Builder(c).setTitle(title)
                .setSingleChoiceItems(items, checked, (d, i) -> { d.dismiss(); cb.picked(i); })
                .setNegativeButton(R.string.cancel, null).show();
    }

    interface OnPick { void picked(int which); }
}
