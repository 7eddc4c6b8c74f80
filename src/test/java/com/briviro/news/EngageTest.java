/*
 * Drives EngageView, the article's AI sheet, the More tab's newsletter tile and FeedbackActivity,
 * and checks the site's own counts through Api.getSync. Each test starts from AccountTest's fresh
 * state, with a post id picked from the top feed. The engagement tests sign up first, and one also
 * adds a second reader from another AccountTest.Device, so the counts already include a foreign
 * vote. Two steps alter the site's replies to check how EngageView handles missing counts and a
 * refused reaction.
 */
package com.briviro.news;

import static com.briviro.news.AccountTest.all;
import static com.briviro.news.T.s;
import static com.briviro.news.T.started;
import static com.briviro.news.AccountTest.tap;
import static com.briviro.news.AccountTest.text;
import static com.briviro.news.T.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reactions and stance in an article, the AI helpers, newsletter and feedback, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngageTest {
    /**
     * Post id of the first non-live item in the top feed, set in fresh().
     */
    private long id;

    @Before public void fresh() throws Exception {
        new AccountTest().fresh();
        JSONArray items = Api.getSync(Api.v1("feed?cat=top&n=14")).getJSONArray("items");
        // Walking backwards and overwriting picks the first non-live item. If every item is live,
        // id stays 0.
        for (int i = items.length() - 1; i >= 0; i--) if (!items.getJSONObject(i).optBoolean("live")) id = items.getJSONObject(i).getLong("id");
    }

    @Test public void reactionsAndStanceCountOneChoicePerReader() throws Exception {
        AccountTest.signUp();
        AccountTest.Device other = new AccountTest.Device();
        // A second reader signs up and disagrees, so the stance total already holds one vote
        // before this reader acts.
        other.call("POST", "/api/auth/signup", new JSONObject().put("name", "Ola").put("email", AccountTest.mail()).put("password", AccountTest.PW));
        other.call("POST", "/api/stance", new JSONObject().put("post", "" + id).put("stance", "disagree"));
        JSONObject before = counts("reactions");
        ArticleActivity art = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("id", id)).setup().get();
        RecyclerView rv = art.findViewById(R.id.list);
        T.until(() -> {
            // Each round scrolls to the last kind-16 row and idles the looper for 50 ms, until an
            // EngageView is on screen.
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) if (rv.getAdapter().getItemViewType(i) == 16) rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return !views(rv, v -> v instanceof EngageView).isEmpty();
        });
        View ev = views(rv, v -> v instanceof EngageView).get(0);
        // The view's own first load of the counts lands before the taps, as it does for a reader.
        T.until(() -> !((java.util.Map<?, ?>) T.field(ev, "counts")).isEmpty());

        // The Angry tap replaces the Hopeful one, so hopeful ends where it began and angry gains
        // exactly one.
        tap(ev, "Hopeful");
        tap(ev, "Angry");
        T.until(() -> "angry".equals(counts("reactions").optString("mine")));
        JSONObject now = counts("reactions").getJSONObject("counts");
        assertEquals(before.getJSONObject("counts").getInt("hopeful"), now.getInt("hopeful"));
        assertEquals(before.getJSONObject("counts").getInt("angry") + 1, now.getInt("angry"));
        // The view's text shows each reaction as icon, count and label on separate lines.
        assertTrue(all(ev).contains("\uD83D\uDE21\n" + now.getInt("angry") + "\nAngry"));

        // Tapping the same stance twice still counts this reader once.
        int total = counts("stance").getInt("total");
        // The stance button is found by text that starts with the agree string, because its label
        // also carries a percentage.
        for (int i = 0; i < 2; i++) views(ev, v -> text(v) != null && text(v).startsWith(s(R.string.agree))).get(0).performClick();
        T.until(() -> counts("stance").optString("mine").equals("agree"));
        JSONObject st = counts("stance");
        assertEquals(total + 1, st.getInt("total"));
        // The percentage is agree over total, rounded, so 1 agree out of 2 votes shows 50%.
        String pct = s(R.string.agree) + "\n" + Math.round(st.getJSONObject("counts").getInt("agree") * 100f / st.getInt("total")) + "%";
        T.until(() -> all(ev).contains(pct));
    }

    @Test public void reactionTapsHoldWithoutCountsAndAReactionTheSiteRefusesIsUndone() throws Exception {
        AccountTest.signUp();
        EngageView first = engage();
        T.until(() -> !((java.util.Map<?, ?>) T.field(first, "counts")).isEmpty());
        tap(first, "Informed");
        T.until(() -> "informed".equals(counts("reactions").optString("mine")));
        // A reply that has the reader's reaction but no counts: a tap still moves the vote.
        T.reply("GET .*/api/reactions\\?", b -> { JSONObject j = new JSONObject(b); j.remove("counts"); return j.toString(); });
        EngageView ev = engage();
        T.until(() -> "informed".equals(T.field(ev, "mine")));
        tap(ev, "Hopeful");
        T.until(() -> "hopeful".equals(counts("reactions").optString("mine")));
        // The site refuses the next tap: the view goes back to the vote and counts it had.
        T.reply("POST .*/api/reactions$", null);
        tap(ev, "Angry");
        T.until(() -> "Try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hopeful", T.field(ev, "mine"));
        // After the refusal, the view again shows hopeful at 1 and angry at 0, as it did before
        // the tap.
        assertTrue(all(ev).contains("\uD83C\uDF1F\n1\nHopeful\n\uD83D\uDE21\n0\nAngry"));
    }

    /** This post's reactions and stance, shown on a screen. */
    private EngageView engage() {
        // A bare Activity hosts a new EngageView, so the view loads this post's counts by itself,
        // outside any article.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        EngageView ev = new EngageView(a, id, "t", "u");
        a.setContentView(ev);
        return ev;
    }

    @Test public void simplifyTranslateAndAskAnswerFromTheArticle() throws Exception {
        // The English article and the Hindi site's copy of the same id supply the expected texts.
        JSONObject en = Api.getSync(Api.v1("article?id=" + id)), hi = Api.getSync(Api.HI + "/api/app/v1/article?id=" + id);
        ArticleActivity art = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("id", id)).setup().get();
        // The reading history becoming non-empty marks that the article has loaded before the AI
        // sheet is used.
        T.until(() -> !Prefs.history().isEmpty());

        ai(art, s(R.string.simplify));
        String first = "• " + en.getJSONArray("summary").getString(0);
        T.until(() -> all(ShadowDialog.getLatestDialog()).contains(first));
        ai(art, s(R.string.translate_hi));
        T.until(() -> all(ShadowDialog.getLatestDialog()).contains(hi.optString("title")));

        ai(art, s(R.string.ask_ai));
        String sentence = en.getJSONArray("summary").getString(1);
        StringBuilder q = new StringBuilder("What about");
        // The question is "What about" plus each word longer than six letters from the second
        // summary sentence, so the answer should quote that sentence.
        for (String w : sentence.split("\\W+")) if (w.length() > 6) q.append(' ').append(w);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(ask.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText(q + "?");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Finding the answer…", ShadowToast.getTextOfLatestToast());
        // The answer must arrive in a new dialog that contains the sentence and starts with the
        // question.
        T.until(() -> ShadowDialog.getLatestDialog() != ask && all(ShadowDialog.getLatestDialog()).contains(sentence));
        assertTrue(all(ShadowDialog.getLatestDialog()).startsWith(q + "?"));
    }

    @Test public void newsletterFromMoreThenFeedback() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // goTab switches to More directly instead of clicking the nav item.
        m.goTab(R.id.nav_more);
        shadowOf(Looper.getMainLooper()).idle();
        // Before sign-in, a typed address gets a pending result. After sign-up, the dialog offers
        // the account's address and subscribing makes it active. A third try reports the reader is
        // already subscribed.
        subscribe(m, AccountTest.mail());
        T.until(() -> s(R.string.nl_pending).equals(ShadowToast.getTextOfLatestToast()));
        String mail = AccountTest.signUp();
        assertEquals(mail, subscribe(m, null));
        T.until(() -> s(R.string.nl_active).equals(ShadowToast.getTextOfLatestToast()));
        subscribe(m, null);
        T.until(() -> s(R.string.nl_already).equals(ShadowToast.getTextOfLatestToast()));

        tap(m, s(R.string.feedback));
        // The recorded start intent is replayed into a new FeedbackActivity.
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, started(FeedbackActivity.class)).setup().get();
        EditText box = (EditText) views(f.body, v -> v instanceof EditText).get(0);
        box.setText("Love the briefing and the quiz, thanks.");
        tap(f, s(R.string.post_btn));
        T.until(f::isFinishing);
        assertEquals(s(R.string.sent_ok), ShadowToast.getTextOfLatestToast());
    }

    /** The reader's view of this post's reactions or stance, with the app's session. */
    private JSONObject counts(String what) { return Api.getSync(Api.base() + "/api/" + what + "?post=" + id); }

    /** Opens the AI sheet from the article's action bar and picks an action. */
    private static void ai(ArticleActivity art, String action) {
        ((LinearLayout) art.findViewById(R.id.fab_bar)).getChildAt(1).performClick();
        // Idling lets the sheet show before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        tap(sheet.getWindow().getDecorView(), action);
        // Picking an action must close the sheet.
        assertFalse(sheet.isShowing());
    }

    /** Joins the newsletter from the More tab's tile; returns the address the dialog offered. */
    private static String subscribe(MainActivity m, String mail) {
        tap(m, s(R.string.menu_newsletter));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText et = (EditText) views(d.getWindow().getDecorView(), v -> v instanceof EditText).get(0);
        String offered = et.getText().toString();
        // A null mail keeps the address the dialog offered, so the signed-in account's address is
        // used.
        if (mail != null) et.setText(mail);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offered;
    }
}
