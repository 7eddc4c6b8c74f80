package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the top headlines aloud with the phone's text-to-speech. */
public class AudioActivity extends ScreenActivity {
    private final List<Story> stories = new ArrayList<>();
    private final List<TextView> rows = new ArrayList<>();
    private TextToSpeech tts;
    private boolean ready, speaking;
    private TextView status;
    private MaterialButton play;
    private LinearLayout list;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        screen(getString(R.string.audio_title), true);
        status = Ui.tv(this, getString(R.string.audio_loading), 14, false, Ui.muted(this));
        body.addView(status, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 12, 20, 8));
        play = new MaterialButton(this);
        play.setText(R.string.listen);
        play.setIconResource(R.drawable.ic_headphones);
        play.setEnabled(false);
        play.setOnClickListener(v -> { if (speaking) stopSpeaking(); else start(); });
        body.addView(play, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 0, 20, 8));
        list = Ui.col(this);
        body.addView(list);
        Api.get(Api.v1("feed?cat=top&n=14"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) {
                stories.clear(); rows.clear(); list.removeAllViews();
                JSONArray a = d.optJSONArray("items");
                for (int i = 0; a != null && i < a.length(); i++) {
                    Story st = Story.from(a.optJSONObject(i));
                    if (st.title.isEmpty()) continue;
                    stories.add(st);
                    TextView t = Ui.tv(AudioActivity.this, stories.size() + ". " + st.title, 15, false, Ui.text(AudioActivity.this));
                    t.setPadding(Ui.dp(AudioActivity.this, 20), Ui.dp(AudioActivity.this, 8), Ui.dp(AudioActivity.this, 20), Ui.dp(AudioActivity.this, 8));
                    t.setOnClickListener(v -> ArticleActivity.start(AudioActivity.this, st, st.base.isEmpty() ? Api.base() : st.base));
                    rows.add(t); list.addView(t);
                }
                if (!speaking) status.setText("");
                play.setEnabled(!stories.isEmpty());
            }
            @Override public void err(String m) { status.setText(m); }
        });
    }

    /** The engine is made on the first tap and speaks once it is ready. */
    private void start() {
        if (tts == null) {
            tts = new TextToSpeech(this, st -> {
                ready = st == TextToSpeech.SUCCESS;
                if (!ready) return;
                tts.setLanguage("hi".equals(Prefs.lang()) ? new Locale("hi", "IN") : new Locale("en", "IN"));
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { runOnUiThread(() -> now(Integer.parseInt(id))); }
                    @Override public void onDone(String id) {
                        if (Integer.parseInt(id) == stories.size() - 1) runOnUiThread(AudioActivity.this::stopSpeaking);
                    }
                    @Override public void onError(String id) { runOnUiThread(AudioActivity.this::stopSpeaking); }
                });
                speak();
            });
        } else if (ready) speak();
    }

    /** Queues every headline, each tagged with its index. */
    private void speak() {
        speaking = true;
        play.setText(R.string.stop);
        play.setIconResource(R.drawable.ic_stop);
        int q = TextToSpeech.QUEUE_FLUSH;
        for (int i = 0; i < stories.size(); i++) {
            tts.speak(stories.get(i).title, q, null, String.valueOf(i));
            q = TextToSpeech.QUEUE_ADD;
        }
    }

    /** Shows which headline is being read and marks its row. */
    private void now(int i) {
        if (!speaking || i >= rows.size()) return;
        status.setText(getString(R.string.audio_now) + ": " + stories.get(i).title);
        for (int k = 0; k < rows.size(); k++) rows.get(k).setTextColor(k == i ? getColor(R.color.brand) : Ui.text(this));
    }

    private void stopSpeaking() {
        speaking = false;
        if (tts != null) tts.stop();
        play.setText(R.string.listen);
        play.setIconResource(R.drawable.ic_headphones);
        status.setText("");
        for (TextView t : rows) t.setTextColor(Ui.text(this));
    }

    @Override protected void onDestroy() {
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
