/*
 * Builds the sign-in or sign-up form in code inside the inherited body layout, and rebuilds the
 * whole layout whenever the user switches mode. A config fetch fills the topic list that becomes
 * interest chips; chips can be drawn either from build or from that callback, whichever runs last.
 * Submit checks the fields in sign-up mode, then calls Auth.signup or Auth.login with a callback
 * that follows the picked topics and finishes with RESULT_OK. The social and passkey buttons open
 * site routes through Web, and onResume closes the screen once a session exists after the user
 * comes back.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sign-in / sign-up: email+password via the site's endpoints, password strength meter,
 *  name/email/match validation, newsletter (default on), terms, interest chips on signup,
 *  and Google/Facebook/passkey via the site's sign-in routes. */
public class AuthActivity extends ScreenActivity {
    /**
     * Mode flag, read from the "signup" extra and flipped by the switcher; it decides which views
     * build creates and which checks submit runs.
     */
    private boolean signup;
    /**
     * In sign-in mode nameL, pw2L and their fields may still point to views from an earlier
     * sign-up build; they are only read while signup is true.
     */
    private TextInputLayout nameL, emailL, pwL, pw2L;
    private TextInputEditText name, email, pw, pw2;
    private ProgressBar meter;
    private TextView rules, msg;
    private CheckBox news, terms;
    private ChipGroup interests;
    private Button go;
    /**
     * Slugs of the checked chips; the list is never cleared, so picks survive a switch between
     * modes and are restored by chips.
     */
    private final List<String> picked = new ArrayList<>();
    /** Topics (slug, name) fetched from the server's config. */
    private String[][] topics = new String[0][];

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen("", true);
        signup = getIntent().getBooleanExtra("signup", false);
        build();
        // Interest chips come from the server's section list (slug+name).
        Api.get(Api.v1("config"), true, new Api.Cb() {
            public void ok(JSONObject j, boolean cached) {
                JSONArray arr = j.optJSONArray("sections");
                if (arr == null) return;
                // Each row is {slug, name}: chips shows index 1 and stores index 0 in picked.
                topics = new String[arr.length()][];
                for (int i = 0; i < arr.length(); i++)
                    topics[i] = new String[] {arr.optJSONObject(i).optString("slug"),
                            arr.optJSONObject(i).optString("name")};
                // In sign-in mode no chip group exists, so only the topic list is kept for a later
                // switch to sign-up.
                if (signup) chips();
            }
            public void err(String m) {}
        });
    }

    /**
     * The out array acts as a second return value for the layout; callers share one array, so each
     * must read hold[0] before the next call overwrites it.
     */
    private TextInputEditText field(String hint, int type, boolean toggle, TextInputLayout[] out) {
        TextInputLayout til = new TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        til.setHint(hint);
        til.setBoxCornerRadii(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        // Password fields get the show/hide end icon.
        if (toggle) til.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputEditText et = new TextInputEditText(til.getContext());
        et.setInputType(type);
        et.setSingleLine(true);
        til.addView(et);
        body.addView(til, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 8, 20, 0));
        out[0] = til;
        return et;
    }

    private void build() {
        // Clearing body lets the switcher call build again without duplicating views; the fields
        // are new objects, so text already typed is not carried over.
        body.removeAllViews();
        tb.setTitle(" ");
        // Centered header: logo + title + subtitle.
        LinearLayout head = Ui.logo(this, 30);
        head.setGravity(Gravity.CENTER);
        body.addView(head, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 18, 20, 4));
        TextView h = Ui.tv(this, getString(signup ? R.string.sign_up : R.string.sign_in),
                26, true, Ui.text(this));
        h.setGravity(Gravity.CENTER);
        body.addView(h, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 10, 20, 2));
        TextView sub = Ui.tv(this, getString(signup ? R.string.signup_sub : R.string.signin_sub),
                14, false, Ui.muted(this));
        sub.setGravity(Gravity.CENTER);
        body.addView(sub, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 28, 0, 28, 10));

        // Social and passkey buttons open the site's sign-in routes, which return via the app handoff.
        social(getString(R.string.continue_google), "G", 0xFF4285F4, "/api/auth/google?next=%2Fapp-handoff");
        social(getString(R.string.continue_facebook), "f", 0xFF1877F2, "/api/auth/facebook?next=%2Fapp-handoff");
        // A null glyph makes social draw the key icon instead of a letter.
        social(getString(R.string.use_passkey), null, getColor(R.color.brand), "/login?next=%2Fapp-handoff");

        TextView or = Ui.tv(this, getString(R.string.or_email), 13, false, Ui.muted(this));
        or.setGravity(Gravity.CENTER);
        body.addView(or, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 14, 20, 2));

        TextInputLayout[] hold = new TextInputLayout[1];
        if (signup) {
            name = field(getString(R.string.name),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false, hold);
            nameL = hold[0];
        }
        email = field(getString(R.string.email),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false, hold);
        emailL = hold[0];
        pw = field(getString(R.string.password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, hold);
        pwL = hold[0];

        if (signup) {
            meter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // The maximum of 4 matches the top score that score can return.
            meter.setMax(4);
            body.addView(meter, Ui.lp(this, MATCH_PARENT, Ui.dp(this, 6), 24, 8, 24, 0));
            rules = Ui.tv(this, "", 12, false, Ui.muted(this));
            body.addView(rules, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 24, 4, 24, 0));

            pw2 = field(getString(R.string.confirm_pw),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, hold);
            pw2L = hold[0];

            body.addView(Ui.tv(this, getString(R.string.pick_interests), 15, true, Ui.text(this)),
                    Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 22, 18, 20, 6));
            interests = new ChipGroup(this);
            interests.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
            body.addView(interests);
            // Covers a config reply that came before this build; if it comes later, onCreate's
            // callback calls chips instead.
            chips(); // topics may already be loaded (see onCreate)

            news = new CheckBox(this);
            news.setText(R.string.newsletter_opt);
            news.setChecked(true); // on by default
            body.addView(news, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 10, 20, 0));
            terms = new CheckBox(this);
            terms.setText(R.string.agree_terms);
            body.addView(terms, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 0, 20, 0));
            LinearLayout legal = Ui.row(this);
            legal.setPadding(Ui.dp(this, 52), 0, 0, 0);
            TextView lt = Ui.tv(this, getString(R.string.terms), 12, true, getColor(R.color.brand));
            TextView lp = Ui.tv(this, getString(R.string.privacy), 12, true, getColor(R.color.brand));
            lt.setOnClickListener(v -> web("/terms-of-use"));
            lp.setOnClickListener(v -> web("/privacy-policy"));
            legal.addView(lt);
            legal.addView(Ui.tv(this, "  ·  ", 12, false, Ui.muted(this)));
            legal.addView(lp);
            body.addView(legal);

            // Each build makes a new pw field, so listeners never pile up on one view.
            pw.addTextChangedListener(new Watch(this::strength));
            // Runs once so the meter and rule hints show the empty-password state before any
            // typing.
            strength();
            // Email and confirm errors are cleared on edit here, because submit only sets them and
            // never resets them.
            email.addTextChangedListener(new Watch(() -> emailL.setError(null)));
            pw2.addTextChangedListener(new Watch(() -> pw2L.setError(null)));
        }

        msg = Ui.tv(this, "", 13, false, getColor(R.color.down));
        body.addView(msg, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 22, 10, 22, 0));

        go = new Button(this);
        go.setText(signup ? R.string.sign_up : R.string.sign_in);
        go.setBackgroundTintList(Ui.tint(getColor(R.color.brand)));
        go.setTextColor(Color.WHITE);
        go.setAllCaps(false);
        go.setTextSize(16);
        go.setMinHeight(Ui.dp(this, 52));
        body.addView(go, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 14, 20, 0));
        go.setOnClickListener(v -> submit());

        if (!signup) {
            // "Forgot password?" → reset email via the site.
            TextView forgot = Ui.tv(this, getString(R.string.forgot_pw), 14, true, Ui.muted(this));
            forgot.setGravity(Gravity.CENTER);
            forgot.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
            body.addView(forgot, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 4, 20, 0));
            // The trimmed email is sent as typed, with no local format check; the reply is shown
            // in msg, in the up colour on success and the down colour on failure.
            forgot.setOnClickListener(v -> Auth.forgot(email.getText().toString().trim(), (ok, m) -> {
                msg.setTextColor(getColor(ok ? R.color.up : R.color.down));
                msg.setText(ok ? getString(R.string.reset_sent) : m);
            }));
        }

        TextView switcher = Ui.tv(this, getString(signup ? R.string.have_acc : R.string.no_acc),
                15, true, getColor(R.color.brand));
        switcher.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        switcher.setGravity(Gravity.CENTER);
        body.addView(switcher, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 4, 20, 0));
        // Flipping the flag and rebuilding swaps every view for the other mode.
        switcher.setOnClickListener(v -> { signup = !signup; build(); });
    }

    /** Card-style social button: coloured glyph (or key icon) + label, outlined and rounded. */
    private void social(String label, String glyph, int glyphColor, String sitePath) {
        LinearLayout b = Ui.row(this);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Ui.cardColor(this));
        bg.setStroke(Ui.dp(this, 1), Ui.line(this));
        bg.setCornerRadius(Ui.dp(this, 14));
        b.setBackground(bg);
        if (glyph != null) {
            TextView g = Ui.tv(this, glyph, 20, true, glyphColor);
            g.setGravity(Gravity.CENTER);
            b.addView(g, Ui.lp(this, Ui.dp(this, 28), Ui.dp(this, 28), 0, 0, 12, 0));
        } else {
            // No glyph: key icon tinted with the given colour.
            android.widget.ImageView k = new android.widget.ImageView(this);
            k.setImageResource(R.drawable.ic_key);
            k.setColorFilter(glyphColor);
            // The left margin of 1 and right margin of 13, with a 26dp box, keep the label lined
            // up with the 28dp glyph boxes.
            b.addView(k, Ui.lp(this, Ui.dp(this, 26), Ui.dp(this, 26), 1, 0, 13, 0));
        }
        b.addView(Ui.tv(this, label, 15, true, Ui.text(this)), Ui.weight(1));
        b.setOnClickListener(v -> web(sitePath));
        b.setClickable(true);
        body.addView(b, Ui.lp(this, MATCH_PARENT, Ui.dp(this, 52), 20, 8, 20, 0));
    }

    /**
     * Adapter that runs one Runnable after every text change and ignores the other two callbacks.
     */
    private static final class Watch implements android.text.TextWatcher {
        final Runnable r;
        Watch(Runnable r) { this.r = r; }
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(Editable s) { r.run(); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Close as soon as a session exists; otherwise recheck it with the server.
        if (Auth.in()) { setResult(RESULT_OK); finish(); return; }
        Auth.refresh(() -> {
            // The isFinishing check stops a second finish if the activity is already closing when
            // the reply arrives.
            if (Auth.in() && !isFinishing()) { setResult(RESULT_OK); finish(); }
        });
    }

    /** Open a site route via {@link Web#open}. */
    private void web(String path) {
        Web.open(this, Api.base() + path);
    }

    private void chips() {
        // Called from the config callback even in sign-in mode, where no group may have been built
        // yet.
        if (interests == null) return; // no chip group built yet
        // Clearing first keeps repeated calls from build and the config callback from doubling the
        // chips.
        interests.removeAllViews();
        for (String[] t : topics) {
            Chip c = new Chip(this);
            c.setText(t[1]);
            c.setCheckable(true);
            // The checked state is restored before the listener is attached, so restoring a pick
            // does not add its slug to picked a second time.
            c.setChecked(picked.contains(t[0]));
            c.setOnCheckedChangeListener((b, on) -> {
                if (on) picked.add(t[0]); else picked.remove(t[0]);
            });
            interests.addView(c);
        }
    }

    /**
     * One point each for at least 8 chars, letters mixed with digits, at least 12 chars, and a
     * symbol with an uppercase letter; "abc12345" scores 2 and "Abcdefgh1234!" scores 4.
     */
    private int score(String v) {
        int s = 0;
        if (v.length() >= 8) s++;
        if (v.matches(".*[A-Za-z].*") && v.matches(".*[0-9].*")) s++;
        if (v.length() >= 12) s++;
        if (v.matches(".*[^A-Za-z0-9].*") && v.matches(".*[A-Z].*")) s++;
        return s; // 0..4 → bar values
    }

    private void strength() {
        // A null Editable is treated as an empty password, which scores 0.
        String v = pw.getText() == null ? "" : pw.getText().toString();
        int s = score(v);
        meter.setProgress(s);
        // Scores 0–1 use the down colour, 2 uses amber, and 3–4 use the up colour.
        int tintC = s <= 1 ? getColor(R.color.down) : (s == 2 ? 0xFFF59E0B : getColor(R.color.up));
        meter.setProgressTintList(Ui.tint(tintC));
        // Only the first two scoring rules are shown as hints, ticked with ✓ when met and ○ when
        // not.
        rules.setText((v.length() >= 8 ? "✓ " : "○ ") + getString(R.string.rule_len) + "    "
                + ((v.matches(".*[A-Za-z].*") && v.matches(".*[0-9].*")) ? "✓ " : "○ ")
                + getString(R.string.rule_mix));
    }

    private void submit() {
        msg.setText("");
        boolean bad = false;
        String em = email.getText().toString().trim();
        String p = pw.getText().toString();
        // Every check runs without returning early, so all errors show at once; sign-in mode skips
        // local checks entirely.
        if (signup) {
            if (name.getText().toString().trim().length() < 2) { nameL.setError(getString(R.string.err_name)); bad = true; } else nameL.setError(null);
            if (!Patterns.EMAIL_ADDRESS.matcher(em).matches()) { emailL.setError(getString(R.string.err_email)); bad = true; }
            // A score of 2 is the minimum, so "abc12345" passes and "abcdefgh" (score 1) fails.
            if (score(p) < 2) { pwL.setError(getString(R.string.err_pw)); bad = true; } else pwL.setError(null);
            if (!p.equals(pw2.getText().toString())) { pw2L.setError(getString(R.string.err_match)); bad = true; }
            if (!terms.isChecked()) { msg.setText(R.string.err_terms); bad = true; }
        }
        if (bad) return;
        // The button stays disabled until the Done callback runs, which blocks double submits.
        go.setEnabled(false);
        Auth.Done done = (ok, message) -> {
            go.setEnabled(true);
            if (ok) {
                // Follow picked topics on the account (best-effort).
                if (signup) for (String t : picked) {
                    try {
                        Api.send("POST", Api.base() + "/api/user/follows",
                                new JSONObject().put("key", "topic:" + t), new Api.Cb() {
                                    public void ok(JSONObject j, boolean c) {}
                                    public void err(String m) {}
                                });
                    } catch (Exception ignored) {}
                }
                android.widget.Toast.makeText(this,
                        signup ? R.string.verify_note : R.string.synced,
                        android.widget.Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            } else {
                msg.setTextColor(getColor(R.color.down));
                // An empty or null message falls back to the generic auth_fail text.
                msg.setText(message == null || message.isEmpty() ? getString(R.string.auth_fail) : message);
            }
        };
        // The newsletter value comes from the checkbox, which build checks by default.
        if (signup) Auth.signup(name.getText().toString().trim(), em, p, news.isChecked(), done);
        else Auth.login(em, p, done);
    }

}
