/*
 * Shows one news article as a list of typed ArticleAdapter rows. The list starts with a preview
 * header from the Story passed in the intent and is rebuilt by render once the article JSON
 * arrives from the app API, or from a downloaded copy when the request fails. The toolbar menu and
 * a bottom button bar both lead to onMenu and its helpers for saving, sharing, offline download,
 * AI simplify, translate and ask requests, text size and read-aloud. Shared state is the art JSON
 * (null until a load succeeds), the preview Story used for saving, downloads and history, and the
 * poll runnable. The poll runnable reloads live articles every minute until they end or onDestroy
 * removes it.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is built with this activity as its listener, and the openStory and openWeb overrides
 * at the bottom handle taps on related-story and web-link rows.
 */
public class ArticleActivity extends BaseActivity implements ArticleAdapter.Actions {

    private ArticleAdapter adapter;
    private RecyclerView rv;
    private MaterialToolbar tb;
    private ProgressBar bar;
    /**
     * Full article JSON, null until a load succeeds or the downloaded copy is read; most actions
     * check it and fall back to preview or base.
     */
    private JSONObject art;
    /**
     * Story from the intent, or rebuilt by render when absent or for a different id; saving,
     * downloading and history all use it.
     */
    private Story preview;
    /**
     * Read from the intent's "id" extra and 0 when the extra is missing; it keys the API request,
     * the download file and the comments screen.
     */
    private long articleId;
    /**
     * Server root used for the article request and as the fallback link for web and share; the AI
     * requests use Api.base() instead.
     */
    private String base;
    /**
     * Bound to the main looper, so poll and its reloads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The article request in flight; load cancels it before starting another, and onDestroy
     * cancels it too.
     */
    private Call call;
    /**
     * Set by the first render so history is recorded once per screen, even though render runs
     * again on every reload.
     */
    private boolean recorded;
    private TextToSpeech tts;
    private ImageButton fabListen, fabSave;
    /**
     * ttsReady becomes true only when the engine reports SUCCESS; speaking switches the listen
     * buttons between start and stop.
     */
    private boolean ttsReady, speaking;

    /**
     * Sends the Story as JSON text so the header can be drawn before the network answers; id and
     * base travel as separate extras.
     */
    static void start(Context c, Story s, String base) {
        c.startActivity(new Intent(c, ArticleActivity.class)
                .putExtra("story", s.toJson().toString()).putExtra("id", s.id).putExtra("base", base));
    }

    /**
     * Opens by id alone, so preview starts null and the screen shows only the placeholder row
     * until load finishes.
     */
    static void startId(Context c, long id, String base) {
        c.startActivity(new Intent(c, ArticleActivity.class).putExtra("id", id).putExtra("base", base));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_article);
        articleId = getIntent().getLongExtra("id", 0);
        base = getIntent().getStringExtra("base");
        // A missing base extra falls back to the app-wide API root.
        if (base == null) base = Api.base();
        try {
            String s = getIntent().getStringExtra("story");
            // A malformed story extra is ignored and leaves preview null, the same as startId.
            if (s != null) preview = Story.from(new JSONObject(s));
        } catch (Exception ignored) {}

        tb = findViewById(R.id.toolbar);
        bar = findViewById(R.id.bar);
        rv = findViewById(R.id.list);
        tb.inflateMenu(R.menu.article);
        tb.setNavigationOnClickListener(v -> finish());
        tb.setOnMenuItemClickListener(this::onMenu);
        adapter = new ArticleAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        // Each reload swaps the whole row list through adapter.set, and with no item animator
        // those swaps are not animated.
        rv.setItemAnimator(null);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                // Progress is the offset in thousandths of the scrollable range; offset 500 over
                // range 2000 gives 250. A range of zero means the content fits, and skipping it
                // avoids dividing by zero.
                int range = r.computeVerticalScrollRange() - r.computeVerticalScrollExtent();
                if (range > 0) bar.setProgress(r.computeVerticalScrollOffset() * 1000 / range);
            }
        });
        // The buttons must exist before updateSaveIcon runs below, or the save button would not
        // get its initial icon and tint.
        buildFab();

        showPreview();
        updateSaveIcon();
        // The first load passes true; polling reloads pass false.
        load(true);
    }

    /**
     * Makes a 52dp tinted borderless icon button that gives a haptic tick before running its
     * click, and appends it to fab_bar, so buttons appear in call order.
     */
    private ImageButton fabBtn(int res, View.OnClickListener click) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(res);
        b.setColorFilter(Ui.text(this));
        b.setBackground(null);
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        b.setBackgroundResource(tv.resourceId);
        b.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            click.onClick(v);
        });
        ((LinearLayout) findViewById(R.id.fab_bar))
                .addView(b, new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52)));
        return b;
    }

    /**
     * The save button goes through onMenu with the toolbar's save item, so both save paths share
     * one handler and one icon update.
     */
    private void buildFab() {
        fabListen = fabBtn(R.drawable.ic_headphones, v -> toggleListen());
        fabBtn(R.drawable.ic_sparkles, v -> aiSheet());
        fabSave = fabBtn(R.drawable.ic_bookmark_border, v -> onMenu(tb.getMenu().findItem(R.id.a_save)));
        fabBtn(R.drawable.ic_share, v -> share());
        fabBtn(R.drawable.ic_nav_more, v -> toolsSheet());

        // Slides the action bar out of view while scrolling down and back in when scrolling up.
        final View fab = findViewById(R.id.fab_bar);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                // Scroll steps of 12 px or less in either direction are ignored so small jitter
                // does not move the bar; scrolling down slides it 90dp out of view, scrolling up
                // returns it to 0.
                if (dy > 12) fab.animate().translationY(Ui.dp(ArticleActivity.this, 90)).setDuration(180).start();
                else if (dy < -12) fab.animate().translationY(0).setDuration(180).start();
            }
        });
    }

    /**
     * Builds a tappable row: icon first, then the label as child index 1. toolsSheet depends on
     * that position to rename the label.
     */
    private LinearLayout row(int res, int label, View.OnClickListener click) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
        ImageView i = new ImageView(this);
        i.setImageResource(res);
        i.setColorFilter(Ui.text(this));
        row.addView(i, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        row.addView(Ui.tv(this, getString(label), 16, false, Ui.text(this)),
                Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 18, 0, 0, 0));
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        row.setBackgroundResource(tv.resourceId);
        row.setOnClickListener(click);
        return row;
    }

    /**
     * Only the most recently shown sheet is kept, so closeSheet dismisses that one.
     */
    private BottomSheetDialog lastSheet;

    /**
     * Shows the rows under an optional muted header, and records the dialog so a row's click can
     * close it before acting.
     */
    private void sheet(String header, List<View> rows) {
        BottomSheetDialog d = new BottomSheetDialog(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 20));
        if (header != null) {
            col.addView(Ui.tv(this, header, 13, true, Ui.muted(this)),
                    Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 20, 8, 20, 6));
        }
        for (View v : rows) col.addView(v);
        d.setContentView(col);
        d.show();
        lastSheet = d;
    }

    private void closeSheet() {
        if (lastSheet != null) lastSheet.dismiss();
    }

    /**
     * Each row closes the sheet first and then starts its request or dialog.
     */
    private void aiSheet() {
        List<View> rows = new ArrayList<>();
        rows.add(row(R.drawable.ic_sparkles, R.string.simplify, v -> { closeSheet(); aiText("/api/simplify", false); }));
        rows.add(row(R.drawable.ic_languages, R.string.translate_hi, v -> { closeSheet(); aiText("/api/translate", false); }));
        rows.add(row(R.drawable.ic_comments, R.string.ask_ai, v -> { closeSheet(); askDialog(); }));
        sheet("AI", rows);
    }

    private void toolsSheet() {
        List<View> rows = new ArrayList<>();
        // The author row appears only when the article has a non-empty authorSlug; its label is
        // replaced with the "more from" text using the author name.
        if (art != null && !art.optString("authorSlug").isEmpty()) {
            String slug = art.optString("authorSlug");
            String name = art.optString("author");
            LinearLayout author = row(R.drawable.ic_user, R.string.about,
                    v -> { closeSheet(); FeedActivity.author(this, slug, name); });
            TextView lab = (TextView) author.getChildAt(1);
            lab.setText(getString(R.string.more_from, name));
            rows.add(author);
        }
        // The comments row goes through onMenu with the toolbar item, so it opens the same
        // CommentsActivity as the menu.
        rows.add(row(R.drawable.ic_text, R.string.text_size, v -> { closeSheet(); sizeDialog(); }));
        rows.add(row(R.drawable.ic_comments, R.string.comments, v -> { closeSheet(); onMenu(tb.getMenu().findItem(R.id.a_comments)); }));
        rows.add(row(R.drawable.ic_download, R.string.download, v -> { closeSheet(); download(); }));
        rows.add(row(R.drawable.ic_globe, R.string.open_web, v -> { closeSheet(); openWeb(); }));
        sheet(null, rows);
    }

    /**
     * Shows an AI result or an answer: a serif bold title over a selectable body text, inside a
     * ScrollView so long text can scroll.
     */
    private void resultSheet(String title, String body) {
        BottomSheetDialog d = new BottomSheetDialog(this);
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 28));
        TextView t = Ui.tv(this, title, 20, true, Ui.text(this));
        t.setTypeface(Typeface.create("serif", Typeface.BOLD));
        col.addView(t);
        TextView b = Ui.tv(this, body, 16, false, Ui.text(this));
        b.setLineSpacing(0, 1.3f);
        b.setTextIsSelectable(true);
        col.addView(b, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 0));
        sv.addView(col);
        d.setContentView(sv);
        d.show();
    }

    /**
     * With the path "article?id=42" the result is base + "/api/app/v1/article?id=42".
     */
    private String api(String path) { return base + "/api/app/v1/" + path; }

    /**
     * A preview header is added only when a Story came in the intent, and the row of type 14 is
     * always appended after it; err later removes that row by its type.
     */
    private void showPreview() {
        List<ArticleAdapter.Row> rows = new ArrayList<>();
        if (preview != null) {
            ArticleAdapter.Row r = new ArticleAdapter.Row(0);
            r.a = preview.cat;
            r.b = preview.title;
            r.c = preview.ago;
            r.img = preview.img;
            r.live = preview.live;
            rows.add(r);
        }
        rows.add(new ArticleAdapter.Row(14));
        adapter.set(rows);
    }

    /**
     * Any earlier request is cancelled first, so a poll reload and a user-triggered load never
     * both deliver results.
     */
    private void load(boolean animate) {
        if (call != null) call.cancel();
        call = Api.get(api("article?id=" + articleId), animate, new Api.Cb() {
            @Override
            public void ok(JSONObject data, boolean cached) {
                art = data;
                render();
                // Polling is rearmed only when cached is false. Removing the callback first keeps at
                // most one pending poll, even though poll also posts itself.
                if (!cached) {
                    handler.removeCallbacks(poll);
                    // A minute-long poll is armed only for articles marked live and not ended; an
                    // ended or non-live article stops the cycle.
                    if (art.optBoolean("live") && !art.optBoolean("ended")) handler.postDelayed(poll, 60000);
                }
            }

            @Override
            public void err(String message) {
                // Once an article is on screen, a failed refresh leaves it unchanged.
                if (art != null) return;
                // Fall back to a previously downloaded copy when offline.
                if (dlFile().exists()) {
                    // download writes the JSON with toString, which puts it all on one line, so a
                    // single readLine recovers it; a corrupt file falls through to the failure
                    // rows.
                    try (BufferedReader r = new BufferedReader(new FileReader(dlFile()))) {
                        art = new JSONObject(r.readLine());
                        render();
                        return;
                    } catch (Exception ignored) {}
                }
                // Starts from the current rows minus the type-14 row, then adds a failure message
                // (type 3, as paragraphs use) and an open-web row (type 13, as render's web link
                // uses).
                List<ArticleAdapter.Row> rows = new ArrayList<>(adapter.rows);
                rows.removeIf(x -> x.t == 14);
                ArticleAdapter.Row f = new ArticleAdapter.Row(3);
                f.a = getString(R.string.failed);
                rows.add(f);
                adapter.set(rows);
                ArticleAdapter.Row w = new ArticleAdapter.Row(13);
                w.a = getString(R.string.open_web);
                rows.add(w);
                adapter.set(rows);
            }
        });
    }

    // Refreshes a live article every minute until it has ended.
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (art == null || !art.optBoolean("live") || art.optBoolean("ended")) return;
            load(false);
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Rebuilds every row from art in a fixed order: header, summary, body blocks, live updates, a
     * type-16 row for non-live articles, explanation, takeaways, sources, web link and related
     * stories.
     */
    private void render() {
        List<ArticleAdapter.Row> rows = new ArrayList<>();
        JSONObject a = art;
        ArticleAdapter.Row head = new ArticleAdapter.Row(0);
        head.a = a.optString("cat");
        head.b = a.optString("title");
        // The isNull check makes an explicit JSON null give no image, instead of a text value
        // passed on as an image address.
        head.img = a.isNull("img") ? null : a.optString("img", null);
        head.live = a.optBoolean("live");
        StringBuilder sub = new StringBuilder(a.optString("ago"));
        if (!a.optString("author").isEmpty()) sub.append("  ·  ").append(a.optString("author"));
        // Read time is added only for non-live articles with rm above 0; ago "2h", an author and
        // rm 4 give "2h  ·  author  ·  " followed by the read_min text for 4.
        if (a.optInt("rm") > 0 && !head.live) sub.append("  ·  ").append(getString(R.string.read_min, a.optInt("rm")));
        head.c = sub.toString();
        rows.add(head);

        List<String> sum = strings(a.optJSONArray("summary"));
        if (!sum.isEmpty()) {
            ArticleAdapter.Row s = new ArticleAdapter.Row(1);
            s.a = getString(R.string.summary).toUpperCase();
            s.items = sum;
            rows.add(s);
        }
        blocks(rows, a.optJSONArray("blocks"));

        JSONArray updates = a.optJSONArray("updates");
        if (updates != null && updates.length() > 0) {
            // An ended live article gets a live_ended caption row above its updates.
            if (a.optBoolean("ended")) {
                ArticleAdapter.Row cap = new ArticleAdapter.Row(10);
                cap.a = getString(R.string.live_ended);
                rows.add(cap);
            }
            // Each update is flattened into one text: block "x" texts joined by blank lines, and
            // each "i" item added as a bullet line. Blocks {x:"A"} and {x:"B", i:["c"]} give
            // "A\n\nB\n•  c".
            for (int i = 0; i < updates.length(); i++) {
                JSONObject u = updates.optJSONObject(i);
                if (u == null) continue;
                StringBuilder body = new StringBuilder();
                JSONArray bl = u.optJSONArray("blocks");
                if (bl != null) for (int k = 0; k < bl.length(); k++) {
                    JSONObject b = bl.optJSONObject(k);
                    if (b == null) continue;
                    String x = b.optString("x");
                    if (!x.isEmpty()) { if (body.length() > 0) body.append("\n\n"); body.append(x); }
                    JSONArray it = b.optJSONArray("i");
                    if (it != null) for (int j = 0; j < it.length(); j++) body.append("\n•  ").append(it.optString(j));
                }
                ArticleAdapter.Row r = new ArticleAdapter.Row(9);
                r.a = u.optString("time");
                r.b = body.toString();
                rows.add(r);
            }
        }
        // This row carries the id as text plus title and url, and is left out for live articles.
        if (!a.optBoolean("live")) {
            ArticleAdapter.Row engage = new ArticleAdapter.Row(16);
            engage.a = String.valueOf(a.optLong("id"));
            engage.b = a.optString("title");
            engage.c = a.optString("url");
            rows.add(engage);
        }
        String eli = a.optString("eli");
        if (!eli.isEmpty()) {
            ArticleAdapter.Row e = new ArticleAdapter.Row(2);
            e.a = getString(R.string.eli).toUpperCase();
            e.b = eli;
            rows.add(e);
        }
        List<String> tk = strings(a.optJSONArray("takeaways"));
        if (!tk.isEmpty()) {
            ArticleAdapter.Row t = new ArticleAdapter.Row(8);
            t.a = getString(R.string.takeaways).toUpperCase();
            t.items = tk;
            rows.add(t);
        }
        List<String> src = strings(a.optJSONArray("sources"));
        if (!src.isEmpty()) {
            ArticleAdapter.Row s = new ArticleAdapter.Row(10);
            s.a = getString(R.string.sources);
            rows.add(s);
            for (String it : src) {
                ArticleAdapter.Row r = new ArticleAdapter.Row(12);
                r.a = it;
                rows.add(r);
            }
        }
        ArticleAdapter.Row wl = new ArticleAdapter.Row(13);
        wl.a = getString(R.string.open_web);
        rows.add(wl);
        JSONArray rel = a.optJSONArray("related");
        if (rel != null && rel.length() > 0) {
            ArticleAdapter.Row r = new ArticleAdapter.Row(10);
            r.a = getString(R.string.related);
            rows.add(r);
            for (int i = 0; i < rel.length(); i++) {
                JSONObject s = rel.optJSONObject(i);
                if (s == null) continue;
                ArticleAdapter.Row rr = new ArticleAdapter.Row(11);
                rr.story = Story.from(s);
                rows.add(rr);
            }
        }
        // Keep the reading position when the content is refreshed.
        int keep = 0;
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm != null) keep = lm.findFirstVisibleItemPosition();
        adapter.set(rows);
        if (keep > 0 && lm != null) lm.scrollToPosition(keep);

        // preview is rebuilt when the screen opened by id alone or the loaded id differs, so save,
        // download and history use the loaded article's fields and header image.
        if (preview == null || preview.id != a.optLong("id")) {
            preview = new Story();
            preview.id = a.optLong("id");
            preview.title = a.optString("title");
            preview.cat = a.optString("cat");
            preview.cs = a.optString("cs");
            preview.img = head.img;
            preview.ago = a.optString("ago");
            preview.ts = a.optLong("ts");
            preview.rm = a.optInt("rm");
            preview.live = a.optBoolean("live");
        }
        updateSaveIcon();
        // recorded ensures the first render adds the article to local history and pushes it
        // through Auth exactly once; base is stored on the story first.
        if (!recorded && preview != null) {
            recorded = true;
            preview.base = base;
            Prefs.addHistory(preview);
            Auth.pushHistory(preview, 0);
        }
    }

    /**
     * Collects the array's non-empty strings in order; a null array gives an empty list, so
     * callers only test isEmpty.
     */
    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Maps each body block's "t" tag to a row type: h to 4, p to 3, q to 5, img to 7 with its
     * caption, ul and ol both to 6 with an ordered flag, hr to 15. Unknown tags and non-object
     * entries are skipped.
     */
    private void blocks(List<ArticleAdapter.Row> rows, JSONArray bl) {
        if (bl == null) return;
        for (int i = 0; i < bl.length(); i++) {
            JSONObject b = bl.optJSONObject(i);
            if (b == null) continue;
            ArticleAdapter.Row r;
            switch (b.optString("t")) {
                case "h": r = new ArticleAdapter.Row(4); r.a = b.optString("x"); break;
                case "p": r = new ArticleAdapter.Row(3); r.a = b.optString("x"); break;
                case "q": r = new ArticleAdapter.Row(5); r.a = b.optString("x"); break;
                case "img": r = new ArticleAdapter.Row(7);
                    r.img = b.optString("u"); r.a = b.optString("c"); break;
                case "ul": case "ol":
                    r = new ArticleAdapter.Row(6);
                    r.items = strings(b.optJSONArray("i"));
                    r.ordered = "ol".equals(b.optString("t"));
                    break;
                case "hr": r = new ArticleAdapter.Row(15); break;
                default: continue;
            }
            rows.add(r);
        }
    }

    /**
     * Returns true for every id it handles and false otherwise, which is the result the toolbar
     * listener expects.
     */
    private boolean onMenu(MenuItem it) {
        int id = it.getItemId();
        if (id == R.id.a_share) { share(); return true; }
        if (id == R.id.a_save) {
            // Saving needs preview; toggleSaved returns the new state, which is pushed through
            // Auth, announced in a toast and shown in both save icons.
            if (preview != null) {
                preview.base = base;
                boolean now = Prefs.toggleSaved(preview);
                Auth.pushBookmark(preview, now);
                Toast.makeText(this, now ? R.string.saved_msg : R.string.unsaved_msg, Toast.LENGTH_SHORT).show();
                updateSaveIcon();
            }
            return true;
        }
        if (id == R.id.a_size) { sizeDialog(); return true; }
        if (id == R.id.a_listen) { toggleListen(); return true; }
        if (id == R.id.a_ask) { askDialog(); return true; }
        if (id == R.id.a_simplify) { aiText("/api/simplify", false); return true; }
        if (id == R.id.a_translate) { aiText("/api/translate", false); return true; }
        if (id == R.id.a_comments) {
            // The comments screen gets the intent's articleId, and empty title and url when the
            // article has not loaded.
            startActivity(new Intent(this, CommentsActivity.class)
                    .putExtra("id", articleId).putExtra("title", art != null ? art.optString("title") : "")
                    .putExtra("url", art != null ? art.optString("url") : ""));
            return true;
        }
        if (id == R.id.a_download) { download(); return true; }
        // When no article has loaded, the server root opens instead.
        if (id == R.id.a_web) { Web.open(this, art != null ? art.optString("url") : base); return true; }
        return false;
    }

    /**
     * One file per article id in the app's private files directory, shared by download and the
     * offline fallback in load.
     */
    private File dlFile() { return new File(getFilesDir(), "dl_" + articleId + ".json"); }

    /**
     * Works as a toggle: an article already marked downloaded has its file deleted and its mark
     * cleared, otherwise the current JSON is written. Both need art and preview loaded.
     */
    private void download() {
        if (art == null || preview == null) return;
        if (Prefs.isDownloaded(articleId)) {
            dlFile().delete();
            Prefs.setDownloaded(preview, false);
            Toast.makeText(this, R.string.remove_download, Toast.LENGTH_SHORT).show();
            return;
        }
        // The downloaded mark is set only after the write succeeds; any exception shows the
        // failure toast.
        try (FileWriter w = new FileWriter(dlFile())) {
            w.write(art.toString());
            preview.base = base;
            Prefs.setDownloaded(preview, true);
            Toast.makeText(this, R.string.downloaded, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the article id to the given AI path; simplify also sends whether the app language is
     * "hi". Errors while building the JSON body are swallowed without a toast.
     */
    private void aiText(String path, boolean quick) {
        Toast.makeText(this, R.string.working, Toast.LENGTH_SHORT).show();
        try {
            JSONObject b = new JSONObject().put("id", articleId);
            if ("/api/simplify".equals(path)) b.put("hi", "hi".equals(Prefs.lang()));
            Api.send("POST", Api.base() + path, b, new Api.Cb() {
                @Override
                public void ok(JSONObject data, boolean cached) {
                    // Results that come back after the screen started closing are dropped, so no
                    // sheet opens on a finishing activity.
                    if (isFinishing()) return;
                    resultSheet(data.optString("title"), data.optString("text"));
                }
                @Override
                public void err(String message) { Toast.makeText(ArticleActivity.this, message, Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception ignored) {}
    }

    private void askDialog() {
        EditText in = new EditText(this);
        in.setHint(R.string.ask_hint);
        in.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 8));
        new AlertDialog.Builder(this)
                .setTitle(R.string.ask_ai).setView(in)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ask_btn, (d, w) -> {
                    String q = in.getText().toString().trim();
                    // Questions shorter than 3 characters after trimming are dropped without a
                    // request, while the dialog still closes.
                    if (q.length() < 3) return;
                    Toast.makeText(this, R.string.ask_wait, Toast.LENGTH_SHORT).show();
                    try {
                        Api.send("POST", Api.base() + "/api/ask",
                                new JSONObject().put("id", articleId).put("q", q), new Api.Cb() {
                            @Override
                            public void ok(JSONObject data, boolean cached) {
                                // The trimmed question becomes the result sheet's title.
                                if (!isFinishing()) resultSheet(q, data.optString("answer"));
                            }
                            @Override
                            public void err(String message) { Toast.makeText(ArticleActivity.this, message, Toast.LENGTH_LONG).show(); }
                        });
                    } catch (Exception ignored) {}
                }).show();
    }

    /**
     * Keeps the toolbar item and the bottom save button in step; the button is also tinted in the
     * brand colour while the story is saved.
     */
    private void updateSaveIcon() {
        MenuItem it = tb.getMenu().findItem(R.id.a_save);
        boolean saved = preview != null && Prefs.isSaved(preview.id);
        int res = saved ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border;
        if (it != null) it.setIcon(res);
        if (fabSave != null) {
            fabSave.setImageResource(res);
            fabSave.setColorFilter(saved ? getColor(R.color.brand) : Ui.text(this));
        }
    }

    private void share() {
        // URL precedence is the loaded article's url, then base plus the preview's path, then base
        // alone.
        String url = art != null ? art.optString("url") : (preview != null ? base + preview.path : base);
        String title = art != null ? art.optString("title") : (preview != null ? preview.title : "");
        // The campaign parameters join with & when the URL already has a query and with ?
        // otherwise; ".../a?x=1" becomes ".../a?x=1&utm_source=...". The shared text is the title,
        // a newline, then the URL.
        url += (url.contains("?") ? "&" : "?") + "utm_source=android_app&utm_medium=share&utm_campaign=article-share";
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + url), getString(R.string.share)));
    }

    private void sizeDialog() {
        String[] names = {"A\u2212  Small", "A  Normal", "A+  Large", "A++  Extra large"};
        float[] vals = {0.90f, 1.00f, 1.20f, 1.40f};
        int cur = 1;
        // The saved scale matches an option within 0.01, so 1.2 selects index 2; a value matching
        // none keeps Normal at index 1 checked.
        for (int i = 0; i < vals.length; i++) if (Math.abs(vals[i] - Prefs.textScale()) < 0.01f) cur = i;
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_size)
                .setSingleChoiceItems(names, cur, (d, w) -> {
                    Prefs.setTextScale(vals[w]);
                    // Every row is re-bound after the new scale is stored, so the choice shows at
                    // once.
                    adapter.notifyDataSetChanged();
                    d.dismiss();
                }).show();
    }

    /**
     * A tap while speaking stops. The first tap creates the engine and speaks from its init
     * callback; later taps speak at once if init succeeded, and do nothing if it failed, since tts
     * is already set.
     */
    private void toggleListen() {
        if (speaking) { stopSpeaking(); return; }
        if (art == null) return;
        if (tts == null) {
            tts = new TextToSpeech(this, status -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (ttsReady) {
                    // Hindi in India is used when the app language is "hi", and English in India
                    // otherwise.
                    tts.setLanguage("hi".equals(Prefs.lang()) ? new Locale("hi", "IN")
                            : new Locale("en", "IN"));
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String id) {}
                        @Override
                        public void onDone(String id) {
                            // Only the utterance tagged "last" ends the session when it finishes,
                            // while an error on any utterance stops everything.
                            if (id != null && id.startsWith("last"))
                                runOnUiThread(ArticleActivity.this::stopSpeaking);
                        }
                        @Override
                        public void onError(String id) { runOnUiThread(ArticleActivity.this::stopSpeaking); }
                    });
                    speak();
                }
            });
        } else if (ttsReady) speak();
    }

    /**
     * Reads the title and then the current adapter rows, so it speaks what render last built:
     * types 4, 3 and 5 as single texts and type 6 item by item. Other row types are not spoken.
     */
    private void speak() {
        List<String> parts = new ArrayList<>();
        parts.add(art.optString("title"));
        // Headings, paragraphs and quotes are read as text, lists item by item.
        for (ArticleAdapter.Row r : adapter.rows) {
            if (r.t == 4 || r.t == 3 || r.t == 5)
                parts.add(r.a);
            else if (r.t == 6 && r.items != null) parts.addAll(r.items);
        }
        // Empty parts are not spoken, so the last part that is spoken carries the "last" tag.
        parts.removeIf(p -> p == null || p.isEmpty());
        speaking = true;
        // Both listen buttons switch to the stop icon before queueing, so a tap during playback
        // reaches stopSpeaking.
        tb.getMenu().findItem(R.id.a_listen).setIcon(R.drawable.ic_stop);
        if (fabListen != null) { fabListen.setImageResource(R.drawable.ic_stop); fabListen.setColorFilter(getColor(R.color.brand)); }
        int q = TextToSpeech.QUEUE_FLUSH;
        for (int i = 0; i < parts.size(); i++) {
            String s = parts.get(i);
            if (s == null || s.isEmpty()) continue;
            // Each part is cut to 3800 characters so it stays under the input limit that
            // TextToSpeech enforces per speak call.
            if (s.length() > 3800) s = s.substring(0, 3800);
            // The first part flushes anything queued before, and later parts are appended. Three
            // parts get ids u0, u1 and last2, so only the final one matches the "last" check in
            // onDone.
            tts.speak(s, q, null, (i == parts.size() - 1 ? "last" : "u") + i);
            q = TextToSpeech.QUEUE_ADD;
        }
    }

    /**
     * Safe to call before the engine exists; it clears the flag, stops speech and restores both
     * listen buttons to the headphones icon.
     */
    private void stopSpeaking() {
        speaking = false;
        if (tts != null) tts.stop();
        MenuItem it = tb.getMenu().findItem(R.id.a_listen);
        if (it != null) it.setIcon(R.drawable.ic_headphones);
        if (fabListen != null) { fabListen.setImageResource(R.drawable.ic_headphones); fabListen.setColorFilter(Ui.text(this)); }
    }

    /**
     * Opens the related story by id only, so the new screen starts from its placeholder row.
     */
    @Override public void openStory(Story s) { startId(this, s.id, base); }
    /**
     * An article without a url, or no article yet, opens the server root.
     */
    @Override public void openWeb() {
        String url = art != null ? art.optString("url") : base;
        if (url == null || url.isEmpty()) url = base;
        Web.open(this, url);
    }

    /**
     * Removing the poll and cancelling the request keep callbacks from reaching a destroyed
     * activity; the speech engine is stopped and shut down to release it.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(poll);
        if (call != null) call.cancel();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
