/*
 * Shows a free-text feedback form in the screen body and posts it as JSON to the feedback endpoint
 * through Api.send. The send button stays disabled while a request is pending. It is re-enabled on
 * error with a toast. On success the activity shows a confirmation and closes.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class FeedbackActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen(getString(R.string.feedback), true);

        EditText msg = new EditText(this);
        msg.setHint(R.string.feedback_hint);
        msg.setMinLines(5);
        msg.setGravity(android.view.Gravity.TOP);
        body.addView(msg, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 12, 20, 0));

        Button send = new Button(this);
        send.setText(R.string.post_btn);
        send.setBackgroundTintList(Ui.tint(getColor(R.color.brand)));
        send.setTextColor(Color.WHITE);
        body.addView(send, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 20, 12, 20, 0));

        // Body: message + kind + url; the url carries the app's stamp to identify where it came from.
        send.setOnClickListener(v -> {
            String text = msg.getText().toString().trim();
            // Trimmed messages under ten characters are ignored silently, with the button left
            // enabled.
            if (text.length() < 10) return;
            // Disabled before the request so repeated taps cannot post the same message again
            // while waiting.
            send.setEnabled(false);
            try {
                Api.send("POST", Api.base() + "/api/feedback",
                        new JSONObject().put("message", text).put("kind", "other")
                                .put("url", "android-app 5.4.2"),
                        new Api.Cb() {
                    @Override public void err(String error) {
                        // Re-enabled so the user can try again after reading the error.
                        send.setEnabled(true);
                        Toast.makeText(FeedbackActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                    @Override public void ok(JSONObject response, boolean cached) {
                        Toast.makeText(FeedbackActivity.this, R.string.sent_ok, Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } catch (Exception e) { send.setEnabled(true); }
        });
    }
}
