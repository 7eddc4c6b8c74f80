package com.briviro.news;

import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, sign-in, browser hand-off, profile and account sync, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String PW = "Reads-2-Daily";

    @Before public void fresh() {
        Prefs.putBool("onboarded", true);
        Prefs.setAskedAlerts();
        Prefs.putList("follows", new ArrayList<>());
        Prefs.put("watch", "[]");
        Prefs.put("saved", "[]");
        Prefs.clearHistory();
        Prefs.setLang("en");
        Auth.user = null;
        Api.clearCookies();
    }

    @Test public void signUpRefusesWeakPasswordAndTakenEmailThenFollowsPickedInterest() throws Exception {
        String taken = mail(), mine = mail();
        new Device().call("POST", "/api/auth/signup", new JSONObject().put("name", "Other").put("email", taken).put("password", PW));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.goTab(R.id.nav_more);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(m, s(R.string.sign_in));
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).setup().get();
        tap(a, s(R.string.no_acc));
        field(a, R.string.name).getEditText().setText("Gia Reader");
        field(a, R.string.email).getEditText().setText(taken);
        field(a, R.string.password).getEditText().setText("abcdefgh");
        field(a, R.string.confirm_pw).getEditText().setText("abcdefgh");
        tap(a, s(R.string.agree_terms));
        tap(a, s(R.string.sign_up));
        assertEquals(s(R.string.err_pw), String.valueOf(field(a, R.string.password).getError()));

        field(a, R.string.password).getEditText().setText(PW);
        field(a, R.string.confirm_pw).getEditText().setText(PW);
        tap(a, s(R.string.sign_up));
        T.until(() -> all(a).contains("An account with this email already exists"));
        assertFalse(Auth.in());

        JSONObject sec = Api.getSync(Api.v1("config")).getJSONArray("sections").getJSONObject(1);
        T.until(() -> !views(a.body, v -> sec.optString("name").equals(text(v))).isEmpty());
        tap(a, sec.getString("name"));
        field(a, R.string.email).getEditText().setText(mine);
        tap(a, s(R.string.sign_up));
        T.until(a::isFinishing);
        assertEquals(mine, Auth.email());
        assertEquals(s(R.string.verify_note), ShadowToast.getTextOfLatestToast());
        String slug = sec.getString("slug");
        T.until(() -> me().optJSONArray("follows").toString().contains("\"topic:" + slug + "\""));
    }

    @Test public void signsOutThenForgotAndWrongPasswordBeforeSigningIn() throws Exception {
        String mail = signUp();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        tap(p, s(R.string.sign_out));
        T.until(p::isFinishing);
        assertFalse(Auth.in());
        assertTrue(me().isNull("user"));

        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        field(a, R.string.email).getEditText().setText(mail);
        tap(a, s(R.string.forgot_pw));
        T.until(() -> all(a).contains(s(R.string.reset_sent)));
        field(a, R.string.password).getEditText().setText("Reads-2-Weekly");
        tap(a, s(R.string.sign_in));
        T.until(() -> all(a).contains("Wrong email or password"));
        assertFalse(Auth.in());
        field(a, R.string.password).getEditText().setText(PW);
        tap(a, s(R.string.sign_in));
        T.until(a::isFinishing);
        assertEquals(mail, Auth.email());
        assertEquals(mail, me().getJSONObject("user").getString("email"));
    }

    @Test public void browserSignInFinishesThroughTheCallbackLinkOnce() throws Exception {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        tap(a, s(R.string.continue_google));
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Api.base() + "/api/auth/google?next=%2Fapp-handoff", tab.getDataString());
        String link;
        try (Response r = Device.RAW.newCall(new Request.Builder().url(tab.getDataString()).build()).execute()) {
            assertEquals(302, r.code());
            link = r.header("Location");
        }
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        T.until(() -> s(R.string.synced).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Google reader", Auth.name());
        assertEquals("Google reader", me().getJSONObject("user").getString("name"));
        // The code is spent: the same link again is refused.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        T.until(() -> "This sign-in link has expired".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void profileShowsReadingStatsAndDeletesAccountWithPassword() throws Exception {
        String mail = signUp();
        long id = Api.getSync(Api.v1("feed?cat=top&n=14")).getJSONArray("items").getJSONObject(0).getLong("id");
        Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("id", id)).setup();
        T.until(() -> Api.getSync(Api.base() + "/api/user/stats").optInt("days") == 1);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        String stats = "10\n" + s(R.string.points) + "\n1\n" + s(R.string.streak) + "\n1\n" + s(R.string.days_read);
        T.until(() -> all(p).contains(stats));

        deleteWith(p, "Reads-2-Weekly");
        T.until(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Auth.in());
        deleteWith(p, PW);
        T.until(p::isFinishing);
        assertEquals(s(R.string.done), ShadowToast.getTextOfLatestToast());
        assertFalse(Auth.in());
        JSONObject again = new Device().call("POST", "/api/auth/login", new JSONObject().put("email", mail).put("password", PW));
        assertEquals("Wrong email or password", again.getString("error"));
    }

    @Test public void signInMergesAccountAndSyncsBookmarksAndFollowsBothWays() throws Exception {
        JSONArray items = Api.getSync(Api.v1("feed?cat=top&n=14")).getJSONArray("items");
        Story local = Story.from(items.getJSONObject(1));
        long remote = items.getJSONObject(2).getLong("id");
        String mail = mail();
        Device d = new Device();
        d.call("POST", "/api/auth/signup", new JSONObject().put("name", "Dev").put("email", mail).put("password", PW));
        d.call("POST", "/api/user/follows", new JSONObject().put("key", "topic:cricket"));
        d.call("POST", "/api/user/watchlist", new JSONObject().put("key", "TCS"));
        d.call("POST", "/api/user/bookmarks", new JSONObject().put("key", "" + remote).put("title", "Kept").put("url", "/k"));
        Prefs.toggleSaved(local);

        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        field(a, R.string.email).getEditText().setText(mail);
        field(a, R.string.password).getEditText().setText(PW);
        tap(a, s(R.string.sign_in));
        T.until(a::isFinishing);
        assertTrue(Prefs.following("cricket"));
        assertTrue(Prefs.inWatch("TCS"));
        T.until(() -> Prefs.isSaved(remote) && d.call("GET", "/api/user/bookmarks", null).toString().contains("\"" + local.id + "\""));

        // Unsaving the adopted bookmark in its article, and following a section, reach the account.
        ArticleActivity art = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("id", remote)).setup().get();
        LinearLayout fab = art.findViewById(R.id.fab_bar);
        T.until(() -> !Prefs.history().isEmpty());
        fab.getChildAt(2).performClick();
        assertFalse(Prefs.isSaved(remote));
        T.until(() -> !d.call("GET", "/api/user/bookmarks", null).toString().contains("\"" + remote + "\""));
        FeedActivity f = Robolectric.buildActivity(FeedActivity.class, new Intent().putExtra("cat", "india").putExtra("title", "India")).setup().get();
        f.tb.getMenu().performIdentifierAction(1, 0);
        T.until(() -> d.call("GET", "/api/me", null).optJSONArray("follows").toString().contains("\"topic:india\""));
    }

    // ---- helpers, shared with EngageTest ----

    /** Another device (or person) talking to the stand-in outside the app, with its own session. */
    static final class Device {
        static final OkHttpClient RAW = new OkHttpClient.Builder().followRedirects(false).build();
        String cookie = "";

        JSONObject call(String method, String path, JSONObject body) {
            RequestBody b = body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json"));
            try (Response r = RAW.newCall(new Request.Builder().url(Api.WWW + path).header("Cookie", cookie).method(method, b).build()).execute()) {
                if (r.header("Set-Cookie") != null) cookie = r.header("Set-Cookie").split(";")[0];
                return new JSONObject(r.body().string());
            } catch (Exception e) { throw new AssertionError(e); }
        }
    }

    static String mail() { return "g" + System.nanoTime() + "@example.com"; }

    /** Signs a new reader up in the app, as AuthActivity does. */
    static String signUp() {
        String mail = mail();
        boolean[] done = {false};
        Auth.signup("Gia Reader", mail, PW, false, (ok, m) -> done[0] = true);
        T.until(() -> done[0]);
        assertTrue(Auth.in());
        return mail;
    }

    static JSONObject me() { return Api.getSync(Api.base() + "/api/me"); }

    private static void deleteWith(ProfileActivity p, String pw) {
        tap(p, s(R.string.delete_acc));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(pw);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static TextInputLayout field(Activity a, int hint) {
        return (TextInputLayout) views(a.getWindow().getDecorView(),
                v -> v instanceof TextInputLayout && s(hint).contentEquals(((TextInputLayout) v).getHint())).get(0);
    }

    static String text(View v) { return v instanceof TextView ? ((TextView) v).getText().toString() : null; }

    static String all(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root, v -> v instanceof TextView && v.isShown())) sb.append(text(v)).append('\n');
        return sb.toString();
    }

    static String all(Activity a) { return all(a.getWindow().getDecorView()); }

    static String all(Dialog d) { return all(d.getWindow().getDecorView()); }

    static void tap(Activity a, String label) { tap(a.getWindow().getDecorView(), label); }

    /** Clicks the nearest clickable view around a shown text. */
    static void tap(View root, String label) {
        for (View v : views(root, v -> label.equals(text(v)) && v.isShown()))
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null)
                if (x.isClickable()) { x.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no clickable \"" + label + "\"");
    }
}
