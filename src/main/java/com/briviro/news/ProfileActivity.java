/*
 * Shows the account screen and rebuilds its whole body on every resume: first from local data
 * only, then again once the stats request succeeds. build sends users who are not signed in to
 * AuthActivity and closes this screen. Otherwise it shows name and email, a three-figure stats
 * card when stats are given, counts of saved stories and watchlist entries from Prefs, and
 * sign-out and delete-account rows.
 */
package com.briviro.news;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;

public class ProfileActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_account), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering with null first shows the screen before the network answers; if err fires the
        // screen simply keeps no stats card.
        build(null);
        if (Auth.in()) {
            Api.get(Api.base() + "/api/user/stats", false, new Api.Cb() {
                @Override
                public void ok(JSONObject j, boolean cached) { build(j); }
                @Override
                public void err(String msg) { }
            });
        }
    }

    /**
     * Builds one centred column of a large single-line value over a label of up to two lines.
     */
    private LinearLayout stat(String big, String lbl) {
        LinearLayout c = Ui.col(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        TextView bigTv = Ui.tv(this, big, 24, true, Ui.text(this));
        bigTv.setGravity(Gravity.CENTER);
        bigTv.setSingleLine(true);
        bigTv.setIncludeFontPadding(false);
        bigTv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        TextView smallTv = Ui.tv(this, lbl, 12, false, Ui.muted(this));
        smallTv.setGravity(Gravity.CENTER);
        smallTv.setMaxLines(2);
        smallTv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        c.addView(bigTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(smallTv, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
        return c;
    }

    private void build(JSONObject stats) {
        // build can run twice per resume and again on later resumes, so old views are cleared
        // first.
        body.removeAllViews();
        if (!Auth.in()) {
            // Finishing means Back does not return to an account screen with no account.
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        TextView nm = Ui.tv(this, Auth.name(), 22, true, Ui.text(this));
        body.addView(nm, Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 14, 20, 0));
        TextView em = Ui.tv(this, getString(R.string.signed_in_as) + " " + Auth.email(), 13, false, Ui.muted(this));
        body.addView(em, Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 2, 20, 10));

        if (stats != null) {
            LinearLayout row = Ui.row(this);
            row.setWeightSum(3f);
            row.setGravity(Gravity.CENTER);
            row.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            row.addView(stat(stats.optString("points", "0"), getString(R.string.points)), Ui.weight(1));
            row.addView(stat(stats.optString("streak", "0"), getString(R.string.streak)), Ui.weight(1));
            // Reads "days", falling back to "daysRead" and then to "0".
            row.addView(stat(stats.optString("days", stats.optString("daysRead", "0")),
                getString(R.string.days_read)), Ui.weight(1));
            MaterialCardView stCard = Ui.card(this);
            // Replaces the earlier row padding, adding 16dp above and below inside the card.
            row.setPadding(Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16));
            stCard.addView(row);
            body.addView(stCard, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16, 4, 16, 8));
        }

        // The counts come from Prefs at build time, so returning from those screens refreshes them
        // through onResume.
        body.addView(SettingsUi.group(this,
            SettingsUi.row(this, R.drawable.ic_bookmark, getString(R.string.saved_stories), "" + Prefs.saved().size(),
                (View v) -> startActivity(new Intent(this, SavedActivity.class))),
            SettingsUi.row(this, R.drawable.ic_trending, getString(R.string.menu_watchlist), "" + Prefs.watchlist().length(),
                (View v) -> startActivity(new Intent(this, WatchlistActivity.class)))
        ));

        body.addView(SettingsUi.group(this,
            SettingsUi.row(this, R.drawable.ic_back, getString(R.string.sign_out), null, (View v) ->
                Auth.logout((ok, msg) -> {
                    Toast.makeText(this, R.string.sign_out, Toast.LENGTH_SHORT).show();
                    finish();
                })),
            SettingsUi.row(this, R.drawable.ic_stop, getString(R.string.delete_acc), null, (View v) -> {
                EditText pw = new EditText(this);
                pw.setHint(R.string.password);
                pw.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_acc)
                    .setMessage(R.string.delete_confirm)
                    .setView(pw)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete_acc, (DialogInterface d, int i) ->
                        Auth.deleteAccount(pw.getText().toString(), (ok, msg) -> {
                            // On failure the server message is shown if there is one, otherwise
                            // auth_fail; the screen only closes on success.
                            String m = ok ? getString(R.string.done)
                                : (msg != null ? msg : getString(R.string.auth_fail));
                            Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                            if (ok) finish();
                        }))
                    .show();
            })
        ));
    }
}
