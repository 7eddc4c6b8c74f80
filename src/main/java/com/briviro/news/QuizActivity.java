/*
 * Runs a quiz on one fetched question list, held in fields that show() reads each time it draws.
 * show() draws one question and its option buttons; the first tap grades and colours them and adds
 * a button that advances index and calls show() again. When index passes the end, or no list
 * arrived, showResult draws the score with share and retry buttons, and retry restarts on the same
 * questions.
 */
package com.briviro.news;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Multiple-choice quiz loaded from the server, answered one question at a time
 *  with a score at the end. */
public class QuizActivity extends ScreenActivity {
    /**
     * Null until the request succeeds, and also null when the response has no "questions" array,
     * which leads straight to a 0 / 0 result.
     */
    private JSONArray questions;
    private int index, score;
    /**
     * Blocks a second tap from grading the same question again; show() clears it for each new
     * question.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.menu_quiz), true);
        body.addView(Ui.tv(this, getString(R.string.loading), 14, false, Ui.muted(this)),
            Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 30, 20, 0));
        Api.get(Api.base() + "/api/quiz", false, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean offline) {
                // Resets the counters and draws the first question.
                questions = j.optJSONArray("questions");
                index = 0;
                score = 0;
                show();
            }
            @Override
            public void err(String msg) {
                body.removeAllViews();
                body.addView(Ui.tv(QuizActivity.this, msg, 14, false, Ui.muted(QuizActivity.this)),
                    Ui.lp(QuizActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 30, 20, 0));
            }
        });
    }

    private void show() {
        body.removeAllViews();
        answered = false;
        // Example: with 5 questions, index 5 leads to the result screen.
        if (questions == null || index >= questions.length()) { showResult(); return; }
        JSONObject q = questions.optJSONObject(index);
        // Header shows position and running score, for instance "3 / 5  ·  2".
        body.addView(Ui.tv(this, (index + 1) + " / " + questions.length() + "  ·  " + score, 12, true, getColor(R.color.brand)),
            Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 18, 20, 0));
        TextView qt = Ui.tv(this, q.optString("q"), 20, true, Ui.text(this));
        body.addView(qt, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 8, 20, 14));
        JSONArray opts = q.optJSONArray("options");
        // "answer" is a zero-based option index; when it is missing optInt gives 0, so the first
        // option counts as correct.
        final int correct = q.optInt("answer");
        // The array lets each click handler reach the correct option's button to colour it.
        final TextView[] btns = new TextView[opts.length()];
        for (int i = 0; i < opts.length(); i++) {
            final int idx = i;
            TextView b = Ui.tv(this, opts.optString(i), 16, false, Ui.text(this));
            b.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
            paint(b, 0);
            btns[i] = b;
            b.setOnClickListener((View v) -> {
                if (answered) return;
                answered = true;
                if (idx == correct) score++;
                // The correct option always turns green; the tapped one turns red only when it was
                // wrong.
                paint(btns[correct], 1);
                if (idx != correct) paint(b, 2);
                Button next = new Button(this);
                // The last question gets done as its label, all others get open.
                next.setText(index + 1 == questions.length() ? R.string.done : R.string.open);
                // Advancing lets show() clear the body, removing this button and the old options.
                next.setOnClickListener((View n) -> { index++; show(); });
                body.addView(next, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 14, 20, 0));
            });
            body.addView(b, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 5, 20, 5));
        }
    }

    /** Paint an answer button by state: 0 idle, 1 correct, 2 wrong. */
    private void paint(TextView b, int state) {
        // A new rounded background is built on each call; states other than 1 and 2 use the card
        // and line colours.
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(Ui.dp(this, 14));
        d.setColor(state == 1 ? 0x2216A34A : state == 2 ? 0x22E11D48 : Ui.cardColor(this));
        int stroke = Ui.dp(this, 1.5f);
        int color = state == 1 ? getColor(R.color.up) : state == 2 ? getColor(R.color.down) : Ui.line(this);
        d.setStroke(stroke, color);
        b.setBackground(d);
    }

    /**
     * Nothing is cleared here because show() has already emptied the body before calling this.
     */
    private void showResult() {
        // The trophy shows only when every answer was right; with no questions 0 equals 0, so it
        // shows too.
        String medal = score == (questions == null ? 0 : questions.length()) ? "🏆  " : "🎉  ";
        TextView t = Ui.tv(this, medal + score + " / " + (questions == null ? 0 : questions.length()), 34, true, Ui.text(this));
        t.setGravity(Gravity.CENTER);
        body.addView(t, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 60, 20, 8));
        Button share = new Button(this);
        share.setText(R.string.share);
        share.setOnClickListener((View v) -> {
            // The shared text carries the score and a quiz link built from Api.base().
            String txt = "I scored " + score + "/" + (questions == null ? 0 : questions.length()) + " on the Morning Ledger daily quiz! " + Api.base() + "/quiz";
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, txt), null));
        });
        body.addView(share, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 10, 20, 0));
        Button again = new Button(this);
        again.setText(R.string.retry);
        // Retry replays the questions already loaded without fetching again.
        again.setOnClickListener((View v) -> { index = 0; score = 0; show(); });
        body.addView(again, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 6, 20, 0));
    }
}
