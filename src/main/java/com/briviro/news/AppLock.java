/*
 * Gates an activity behind a biometric or device-credential prompt. paused records when the user
 * left; check skips the prompt when the lock preference is off, a prompt is already up, no
 * authenticator is enrolled, or fewer than 30s have passed since leaving. Otherwise it lays an
 * opaque cover over the content and shows the prompt: success removes the cover, while any error
 * finishes the activity. The timestamp and the showing flag are static, so all activities share
 * them.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/** Biometric/device-credential gate. 30s grace after leaving. */
final class AppLock {
    private AppLock() {}
    private static long left;
    private static boolean showing;
    private static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    static boolean available(Context ctx) {
        return BiometricManager.from(ctx).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static void paused() { left = System.currentTimeMillis(); }

    static void check(final FragmentActivity act) {
        if (!Prefs.bool("lock", false) || showing || !available(act)) return;
        // left is 0 until paused runs, so the first check always prompts; after leaving at t, a
        // check at t+10s is skipped and one at t+31s prompts.
        if (left != 0 && System.currentTimeMillis() - left < 30_000) return;
        // Setting this before showing the prompt stops a second check from stacking another
        // prompt.
        showing = true;
        // cover the content so it never shows while locked
        final View cover = new View(act);
        cover.setBackgroundColor(Ui.attr(act, android.R.attr.colorBackground));
        // Being clickable lets the cover take touches so the views under it cannot be used.
        cover.setClickable(true);
        ((ViewGroup) act.findViewById(android.R.id.content))
                .addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                // Resetting left starts a fresh 30s grace window from the moment of unlocking.
                showing = false; left = System.currentTimeMillis();
                ((ViewGroup) cover.getParent()).removeView(cover);
            }
            @Override public void onAuthenticationError(int code, CharSequence msg) {
                showing = false;
                // any auth error closes the screen so content is never reached unprompted
                act.finish();
            }
        }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(act.getString(R.string.lock_prompt))
                .setAllowedAuthenticators(AUTH).build());
    }
}
