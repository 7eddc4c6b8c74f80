/*
 * A search screen: a header with a back button and a query field sits above a frame holding three
 * alternative views (a results list, a "no results" message and a home panel of recent and popular
 * query chips), and search() decides which of them is visible. Typing restarts a 350 ms debounce
 * through the shared handler and pending runnable, while the keyboard's search key and chip taps
 * call search() directly. Each search bumps gen and cancels the previous call, so only the newest
 * request's callbacks touch the adapter. Queries go to Prefs.addRecent on submit, on a chip tap
 * and when a result is opened.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    private EditText input;
    private RecyclerView rv;
    private FeedAdapter adapter;
    private TextView empty, clearRecent, recentTitle;
    private ScrollView home;
    private ChipGroup recentGroup, popularGroup;
    /**
     * The request in flight, cancelled when a newer search starts or the screen is destroyed.
     */
    private Call call;
    /**
     * Incremented by every search() call; callbacks compare the value they captured with it.
     * Example: searching "cri" then "cric" captures g=1 then g=2, so a late response for g=1 is
     * ignored.
     */
    private int gen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The debounced search currently posted on handler, kept so the next edit can remove it before
     * posting its replacement.
     */
    private Runnable pending;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Ui.col(this);
        root.setFitsSystemWindows(true);

        LinearLayout header = Ui.row(this);
        header.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_back);
        back.setBackgroundResource(android.R.drawable.list_selector_background);
        back.setColorFilter(Ui.text(this));
        back.setOnClickListener(v -> finish());
        header.addView(back, Ui.lp(Ui.dp(this, 48), Ui.dp(this, 48)));

        input = new EditText(this);
        input.setHint(R.string.search_hint);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setTextSize(16);
        input.setTextColor(Ui.text(this));
        input.setHintTextColor(Ui.muted(this));
        input.setBackground(Ui.gradient(Ui.chipColor(this), Ui.chipColor(this), 24, this));
        input.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        // Width 0 combined with weight 1 (set just below) lets the field take all header width
        // left after the 48dp back button.
        LinearLayout.LayoutParams in = Ui.lp(this, 0, Ui.dp(this, 46), 0, 0, 0, 0);
        header.addView(input, in);
        ((LinearLayout.LayoutParams) input.getLayoutParams()).weight = 1;
        root.addView(header);

        FrameLayout area = new FrameLayout(this);
        // Height 0 with weight 1 makes the results area fill all height below the header.
        root.addView(area, Ui.lp(MATCH_PARENT, 0));
        ((LinearLayout.LayoutParams) area.getLayoutParams()).weight = 1;
        rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // Opening a story hides the keyboard and records the field's current text as a recent
        // query, not the story's title.
        adapter = new FeedAdapter(s -> {
            hideKeyboard();
            Prefs.addRecent(input.getText().toString());
            ArticleActivity.start(this, s, Api.base());
        });
        rv.setAdapter(adapter);
        rv.setVisibility(View.GONE);
        // With clipToPadding off, rows scroll into the 24dp bottom padding instead of being
        // clipped above it.
        rv.setClipToPadding(false);
        rv.setPadding(0, 0, 0, Ui.dp(this, 24));
        area.addView(rv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        empty = Ui.tv(this, getString(R.string.no_results), 16, true, Ui.muted(this));
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        area.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        home = new ScrollView(this);
        LinearLayout homeBox = Ui.col(this);
        homeBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        home.addView(homeBox);
        LinearLayout recentHead = Ui.row(this);
        recentTitle = Ui.tv(this, getString(R.string.recent).toUpperCase(), 12, true, Ui.muted(this));
        recentHead.addView(recentTitle, Ui.weight(1));
        clearRecent = Ui.tv(this, getString(R.string.clear), 13, true, getColor(R.color.brand));
        clearRecent.setOnClickListener(v -> { Prefs.clearRecent(); fillRecent(); });
        recentHead.addView(clearRecent);
        homeBox.addView(recentHead);
        recentGroup = new ChipGroup(this);
        homeBox.addView(recentGroup);
        homeBox.addView(Ui.tv(this, getString(R.string.popular).toUpperCase(), 12, true, Ui.muted(this)),
                Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 18, 0, 8));
        popularGroup = new ChipGroup(this);
        homeBox.addView(popularGroup);
        // home starts visible while rv and empty start GONE, so the screen opens on the chips.
        area.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);

        // "hi" selects the first list; any other language value gets the English one.
        String[] popular = "hi".equals(Prefs.lang())
            ? new String[]{"भारत","क्रिकेट","सेंसेक्स","मौसम","राजनीति","खेल","कारोबार","टेक"}
            : new String[]{"India","Cricket","Sensex","Nifty","Weather","Gold price","Elections","Technology"};
        for (String t : popular) popularGroup.addView(chip(t));
        fillRecent();

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Each edit removes the queued search and posts a new one 350 ms later, so a request
            // goes out only after a pause in typing; the trimmed query is captured at edit time.
            @Override public void afterTextChanged(Editable s) {
                if (pending != null) handler.removeCallbacks(pending);
                final String q = s.toString().trim();
                pending = () -> search(q);
                handler.postDelayed(pending, 350);
            }
        });
        // Only the search action is consumed (returns true); other editor actions fall through to
        // default handling.
        input.setOnEditorActionListener((v, a, e) -> { if (a == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); search(input.getText().toString().trim()); Prefs.addRecent(input.getText().toString()); return true; } return false; });
        input.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private com.google.android.material.chip.Chip chip(String s) {
        com.google.android.material.chip.Chip c = new com.google.android.material.chip.Chip(this);
        c.setText(s);
        c.setChipBackgroundColor(Ui.tint(Ui.chipColor(this)));
        c.setTextColor(Ui.text(this));
        c.setChipStrokeWidth(0);
        // A chip fills the field with its text, puts the cursor at the end, records it as recent
        // and searches at once.
        c.setOnClickListener(v -> { input.setText(s); input.setSelection(s.length()); hideKeyboard(); Prefs.addRecent(s); search(s); });
        return c;
    }
    /**
     * Rebuilds the recent chips from Prefs.recent() on every call; an empty list hides the title,
     * the clear link and the group together.
     */
    private void fillRecent() {
        recentGroup.removeAllViews();
        java.util.List<String> r = Prefs.recent();
        for (String q : r) recentGroup.addView(chip(q));
        int vis = r.isEmpty() ? View.GONE : View.VISIBLE;
        recentTitle.setVisibility(vis);
        clearRecent.setVisibility(vis);
        recentGroup.setVisibility(vis);
    }
    private void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (m != null) m.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
    /**
     * Queries shorter than two characters return to the home panel and refresh recents without a
     * request; e.g. "a" shows home, while "ab" shows the list with skeleton rows and requests
     * search?q= with the query passed through Api.enc.
     */
    private void search(final String q) {
        // The generation counter drops responses from superseded queries.
        final int g = ++gen;
        // Cancelling before the length check also stops a request whose query has just been
        // shortened below two characters.
        if (call != null) call.cancel();
        if (q.length() < 2) {
            rv.setVisibility(View.GONE); empty.setVisibility(View.GONE); home.setVisibility(View.VISIBLE); fillRecent(); return;
        }
        home.setVisibility(View.GONE); empty.setVisibility(View.GONE); rv.setVisibility(View.VISIBLE);
        adapter.setSkeleton();
        call = Api.get(Api.v1("search?q=" + Api.enc(q)), false, new Api.Cb() {
            @Override
            public void ok(JSONObject j, boolean stale) {
                if (g != gen) return;
                java.util.List<Story> out = new java.util.ArrayList<>();
                JSONArray arr = j.optJSONArray("items");
                // Non-object entries are skipped; a missing "items" array gives an empty list,
                // which shows the empty message in place of the list.
                if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) out.add(Story.from(o)); }
                adapter.setItems(out, false);
                empty.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
                rv.setVisibility(out.isEmpty() ? View.GONE : View.VISIBLE);
            }
            @Override
            public void err(String m) { if (g == gen) adapter.setFooterMessage(getString(R.string.failed), () -> search(input.getText().toString().trim())); }
        });
    }
    /**
     * Drops the queued search and cancels the in-flight request so no callback arrives after the
     * screen is gone.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (call != null) call.cancel(); super.onDestroy(); }
}
