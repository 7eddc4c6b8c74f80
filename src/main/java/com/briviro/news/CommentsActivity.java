package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import org.json.JSONArray;
import org.json.JSONObject;

/** An article's comments, with a box to write one; new comments wait for moderation. */
public class CommentsActivity extends ScreenActivity {
    private long id;
    private String title, url;
    private TextView count;
    private LinearLayout list;
    private EditText input;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        id = getIntent().getLongExtra("id", 0);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        screen(getString(R.string.comments), true);
        tb.getMenu().add(0, R.id.cm_share, 0, R.string.share).setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        tb.setOnMenuItemClickListener(i -> {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, (title == null ? "" : title + "\n") + (url == null || url.isEmpty() ? Api.base() : url)),
                    getString(R.string.share)));
            return true;
        });
        if (title != null && !title.isEmpty())
            body.addView(Ui.tv(this, title, 17, true, Ui.text(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 10, 20, 4));

        input = new EditText(this);
        input.setHint(R.string.write_comment);
        input.setMinLines(2);
        body.addView(input, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 16, 8, 16, 0));
        MaterialButton post = new MaterialButton(this);
        post.setText(R.string.post_btn);
        post.setOnClickListener(v -> post());
        body.addView(post, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 16, 4, 16, 8));

        count = Ui.tv(this, "", 15, true, Ui.text(this));
        body.addView(count, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 12, 20, 4));
        list = Ui.col(this);
        body.addView(list);
        load();
    }

    private void load() {
        Api.get(Api.base() + "/api/comments?post=" + id, false, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean c) { show(d.optJSONArray("items")); }
            @Override public void err(String m) { count.setText(m); }
        });
    }

    private void show(JSONArray a) {
        list.removeAllViews();
        int n = a == null ? 0 : a.length();
        count.setText(n == 0 ? getString(R.string.no_comments) : getString(R.string.comments_n, n));
        for (int i = 0; i < n; i++) {
            JSONObject o = a.optJSONObject(i);
            LinearLayout r = Ui.col(this);
            r.setPadding(Ui.dp(this, 20), Ui.dp(this, 10), Ui.dp(this, 20), Ui.dp(this, 10));
            r.addView(Ui.tv(this, o.optString("name") + "  ·  " + DateUtils.getRelativeTimeSpanString(o.optLong("ts"),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS), 12, true, Ui.muted(this)));
            r.addView(Ui.tv(this, o.optString("text"), 15, false, Ui.text(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            // The reader's own comment that is not yet approved is shown to them with the note.
            if (o.optBoolean("pending"))
                r.addView(Ui.tv(this, getString(R.string.pending_mod), 12, false, Ui.muted(this)), Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 3, 0, 0));
            list.addView(r);
        }
    }

    /** Guests are sent to sign in, as the reactions do; a sent comment is listed after a reload. */
    private void post() {
        String t = input.getText().toString().trim();
        if (t.isEmpty()) return;
        if (!Auth.in()) {
            Toast.makeText(this, R.string.account_needed, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, AuthActivity.class));
            return;
        }
        try {
            Api.send("POST", Api.base() + "/api/comments", new JSONObject().put("post", id).put("text", t), new Api.Cb() {
                @Override public void ok(JSONObject d, boolean c) {
                    input.setText("");
                    Toast.makeText(CommentsActivity.this, R.string.pending_mod, Toast.LENGTH_SHORT).show();
                    load();
                }
                @Override public void err(String m) { Toast.makeText(CommentsActivity.this, m, Toast.LENGTH_SHORT).show(); }
            });
        } catch (Exception ignored) {}
    }
}
