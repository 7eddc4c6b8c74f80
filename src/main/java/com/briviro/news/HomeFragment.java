/*
 * Builds the home screen: top-bar actions, a shortcut rail, a cricket score strip, section tabs
 * and a paged story feed. Selecting a tab calls select, which clears the cursor, bumps gen and
 * cancels the running call before load fetches the first page. Each load callback captures gen and
 * drops its reply once gen has moved on, so only the latest section's pages reach the adapter. The
 * cursor from each reply lets the scroll listener append later pages. The config reply rebuilds
 * the tabs once, and the rebuilding flag keeps that rebuild from restarting the feed.
 */
package com.briviro.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Home tab: section tabs, live cricket strip, the feed with skeleton
 *  loading, cached-then-network first pages and infinite scroll, and a
 *  discovery header on the Top section. */
public class HomeFragment extends Fragment {
    /**
     * Slug of the section the feed shows; it doubles as the tab to reselect when the tabs are
     * rebuilt.
     */
    private String cat = "top";

    private RecyclerView rv;
    private SwipeRefreshLayout srl;
    private FeedAdapter adapter;
    private LinearLayoutManager lm;
    private TabLayout tabs;
    private TextView banner;

    private String cursor; // next-page cursor, null when there are no more pages
    /**
     * loading stops overlapping page requests, rebuilding mutes the tab listener during buildTabs,
     * and configApplied lets server sections replace the tabs at most once even if the config
     * callback fires again.
     */
    private boolean loading, rebuilding, configApplied;
    private int gen; // bumping invalidates in-flight responses
    /**
     * The feed request in flight; select and onDestroyView cancel it.
     */
    private Call call;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup c, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_home, c, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        tabs = v.findViewById(R.id.tabs);
        rv = v.findViewById(R.id.list);
        srl = v.findViewById(R.id.refresh);
        banner = v.findViewById(R.id.banner);

        // ---- top bar ----
        ((LinearLayout) v.findViewById(R.id.logo)).addView(Ui.logo(requireContext(), 21f));
        v.findViewById(R.id.bell).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), InboxActivity.class)));
        TextView lang = v.findViewById(R.id.lang);
        // The button shows the language it switches to, not the current one.
        lang.setText("hi".equals(Prefs.lang()) ? "EN" : "हिं");
        lang.setOnClickListener(x -> {
            // Toggles the stored language, applies it, and recreates the activity so every view is
            // inflated again with the new resources.
            Prefs.setLang("hi".equals(Prefs.lang()) ? "en" : "hi");
            App.applyLocale();
            requireActivity().recreate();
        });
        v.findViewById(R.id.search).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), SearchActivity.class)));

        // ---- feed ----
        adapter = new FeedAdapter(s -> ArticleActivity.start(requireContext(), s, Api.base()));
        lm = new LinearLayoutManager(requireContext());
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);
        // With no item animator, swapping skeleton rows for stories or appending a page happens
        // without change animations.
        rv.setItemAnimator(null);
        srl.setColorSchemeResources(R.color.brand);
        // Pull-to-refresh reloads the current section with refresh set, so select keeps the
        // visible rows instead of showing a skeleton, and load skips the cache.
        srl.setOnRefreshListener(() -> select(cat, true));
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Paging runs only on downward scrolls, never while a request is pending, and
                // stops once a reply has set the cursor to null.
                if (dy <= 0 || loading || cursor == null) return;
                // Prefetches when the last visible row is within four of the end: with 30 adapter
                // rows, reaching position 26 loads the next page.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) load(false, false);
            }
        });

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab t) {
                // buildTabs removes and re-adds tabs, which fires this listener; ignoring those
                // calls keeps the current feed from being reset.
                if (rebuilding) return;
                select(String.valueOf(t.getTag()), false);
            }
            @Override public void onTabUnselected(TabLayout.Tab t) {}
            // Tapping the active tab scrolls the feed back to the top.
            @Override public void onTabReselected(TabLayout.Tab t) { rv.smoothScrollToPosition(0); }
        });

        buildRail(v.findViewById(R.id.rail));
        loadScores(v);

        // Refresh the session, build the default tabs, then apply the
        // server's sections once they arrive.
        Auth.refresh(null);
        buildTabs(null);
        // The second argument lets the reply come from cache, as in load.
        Api.get(Api.v1("config"), true, new Api.Cb() {
            @Override public void ok(JSONObject j, boolean cached) {
                // Ignores replies without sections, replies after the fragment has detached, and
                // any reply after the first accepted one.
                if (configApplied || j.optJSONArray("sections") == null || !isAdded()) return;
                configApplied = true;
                buildTabs(j.optJSONArray("sections"));
            }
            @Override public void err(String m) {}
        });
    }

    /** The icon rail of shortcuts. */
    private void buildRail(LinearLayout rail) {
        // Each entry becomes a column: a gradient ring, an inner disc in the surface colour, a
        // brand-tinted icon, and a one-line label.
        Context ctx = requireContext();
        // {icon, labelRes, classOrNull(null = jump to Live tab), flag}
        Object[][] items = {
                {R.drawable.ic_stories,    R.string.menu_stories,   StoriesActivity.class,   1},
                {R.drawable.ic_briefing,   R.string.menu_briefing,  BriefingActivity.class,  0},
                {R.drawable.ic_live,       R.string.sec_live,       null,                  0},
                {R.drawable.ic_quiz,       R.string.menu_quiz,      QuizActivity.class,      0},
                {R.drawable.ic_headphones, R.string.menu_audio,     AudioActivity.class,     0},
                {R.drawable.ic_compare,    R.string.menu_compare,   CompareActivity.class,   0},
                {R.drawable.ic_portfolio,  R.string.menu_portfolio, PortfolioActivity.class, 0},
                {R.drawable.ic_watchlist,  R.string.menu_watchlist, WatchlistActivity.class, 0},
        };
        for (Object[] item : items) {
            LinearLayout col = Ui.col(ctx);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0);

            FrameLayout ring = new FrameLayout(ctx);
            GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFF4D6A, 0xFFD7193A, 0xFFF5B301});
            rg.setShape(GradientDrawable.OVAL);
            ring.setBackground(rg);
            FrameLayout halo = new FrameLayout(ctx);
            GradientDrawable hg = new GradientDrawable();
            hg.setShape(GradientDrawable.OVAL);
            hg.setColor(Ui.attr(ctx, com.google.android.material.R.attr.colorSurface));
            halo.setBackground(hg);
            ImageView img = new ImageView(ctx);
            img.setImageResource((int) item[0]);
            img.setColorFilter(ctx.getColor(R.color.brand));
            halo.addView(img, new FrameLayout.LayoutParams(Ui.dp(ctx, 26), Ui.dp(ctx, 26), Gravity.CENTER));
            // A 58dp halo centred in the 64dp ring leaves a 3dp gradient border on each side.
            ring.addView(halo, new FrameLayout.LayoutParams(Ui.dp(ctx, 58), Ui.dp(ctx, 58), Gravity.CENTER));
            col.addView(ring, new LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)));

            // Removes the swipe hint from the label text in both the English and Hindi strings.
            TextView lab = Ui.tv(ctx,
                    getString((int) item[1]).replace(" (swipe)", "").replace(" (स्वाइप)", ""),
                    11f, true, Ui.text(ctx));
            lab.setGravity(Gravity.CENTER);
            lab.setMaxLines(1);
            lab.setEllipsize(android.text.TextUtils.TruncateAt.END);
            col.addView(lab, Ui.lp(ctx, Ui.dp(ctx, 72), LinearLayout.LayoutParams.WRAP_CONTENT, 0,5,0,0));

            // A null class means the Live shortcut; it selects tab index 2, which buildTabs always
            // fills with the live tab.
            col.setOnClickListener(x -> {
                Class<?> dest = (Class<?>) item[2];
                if (dest != null) startActivity(new Intent(ctx, dest));
                else { TabLayout.Tab t = tabs.getTabAt(2); if (t != null) t.select(); } // Live
            });
            rail.addView(col);
        }
    }

    private void loadScores(View v) {
        View wrap = v.findViewById(R.id.scores_wrap);
        LinearLayout box = v.findViewById(R.id.scores);
        // Renders at most eight match cards, live ones first, then upcoming ones.
        Api.get(Api.v1("cricket"), true, new Api.Cb() {
            @Override public void ok(JSONObject j, boolean cached) {
                if (!isAdded()) return;
                JSONArray arr = j.optJSONArray("matches");
                // Clears old cards first, so a later reply replaces the strip instead of adding to
                // it.
                box.removeAllViews();
                Context ctx = requireContext();
                int shown = 0;
                // Pass 0 takes live matches; pass 1 takes matches that are not live, ended or
                // started. With 3 live and 10 upcoming, the strip shows the 3 live cards, then 5
                // upcoming ones.
                for (int pass = 0; pass < 2 && arr != null; pass++)
                    for (int i = 0; i < arr.length() && shown < 8; i++) {
                        JSONObject m = arr.optJSONObject(i);
                        if (m == null) continue;
                        boolean live = m.optBoolean("live");
                        if (pass == 0 ? !live : (live || m.optBoolean("ended") || m.optBoolean("started"))) continue;
                        JSONArray names = m.optJSONArray("teams");
                        // Entries that are not objects, or that have fewer than two team names,
                        // are skipped and do not count toward the limit of eight.
                        if (names == null || names.length() < 2) continue;
                        shown++;
                        LinearLayout card = Ui.col(ctx);
                        card.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 10), Ui.dp(ctx, 14), Ui.dp(ctx, 10));
                        // Live cards get a dark red gradient with white text, and the others a
                        // flat card colour with the theme text colour.
                        card.setBackground(Ui.gradient(
                                live ? 0xFF2A0C16 : Ui.cardColor(ctx),
                                live ? 0xFF7A1029 : Ui.cardColor(ctx), 18f, ctx));
                        int on = live ? Color.WHITE : Ui.text(ctx);
                        TextView badge = Ui.tv(ctx,
                                live ? "● LIVE" : getString(R.string.c_upcoming).toUpperCase(),
                                10f, true, live ? 0xFFFF8FA3 : ctx.getColor(R.color.brand));
                        card.addView(badge);
                        card.addView(Ui.tv(ctx, names.optString(0), 14f, true, on),
                                Ui.lp(ctx, LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
                        card.addView(Ui.tv(ctx, names.optString(1), 14f, true, on));
                        TextView s = Ui.tv(ctx, m.optString("status"), 11f, false,
                                live ? 0xCCFFFFFF : Ui.muted(ctx));
                        s.setMaxLines(1);
                        s.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        s.setMaxWidth(Ui.dp(ctx, 170));
                        card.addView(s, Ui.lp(ctx, LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 4, 0, 0));
                        // Opens the match screen with the match id and its name as the title.
                        card.setOnClickListener(x -> startActivity(new Intent(ctx, CricketMatchActivity.class)
                                .putExtra("id", m.optString("id")).putExtra("title", m.optString("name"))));
                        box.addView(card, Ui.lp(ctx, LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 4, 0, 4, 0));
                    }
                // Hides the whole strip when no card qualifies, including when the reply has no
                // matches array.
                wrap.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String m) {}
        });
    }

    private void buildTabs(JSONArray sections) {
        // Remembers the current section so the matching tab is reselected after the rebuild.
        String keep = cat;
        // On the first build there are no tabs yet, so the listener's selection of Top starts the
        // first feed load; on later builds it stays muted.
        rebuilding = tabs.getTabCount() > 0;
        tabs.removeAllTabs();
        // Top, For you and Live always take indices 0 to 2, which the rail's Live shortcut depends
        // on.
        tabs.addTab(tabs.newTab().setText(R.string.sec_top).setTag("top"), "top".equals(keep));
        tabs.addTab(tabs.newTab().setText(R.string.for_you).setTag("foryou"), "foryou".equals(keep));
        tabs.addTab(tabs.newTab().setText(R.string.sec_live).setTag("live"), "live".equals(keep));
        List<String[]> secs = new ArrayList<>();
        if (sections != null)
            for (int i = 0; i < sections.length(); i++) {
                JSONObject s = sections.optJSONObject(i);
                // A missing slug or name becomes an empty string; non-object entries are dropped.
                if (s != null) secs.add(new String[]{s.optString("slug"), s.optString("name")});
            }
        // The built-in sections are used when no config has arrived or it gave no usable entries.
        if (secs.isEmpty())
            for (String[] s : new String[][]{{"india", "India"}, {"world", "World"}, {"business", "Business"},
                    {"sports", "Sports"}, {"technology", "Tech"}, {"entertainment", "Entertainment"},
                    {"politics", "Politics"}})
                secs.add(s);
        for (String[] s : secs)
            tabs.addTab(tabs.newTab().setText(s[1]).setTag(s[0]), s[0].equals(keep));
        rebuilding = false;
    }

    private void select(String c, boolean refresh) {
        cat = c;
        // The order matters: resetting the cursor and bumping gen before cancelling means the
        // cancelled request's callbacks see a stale gen and return without touching the new feed.
        cursor = null;
        gen++;
        if (call != null) call.cancel();
        // A callback discarded as stale never clears loading, so it is reset here; otherwise the
        // new load would be refused.
        loading = false;
        // A tab switch shows skeleton rows, while a refresh keeps the current rows under the
        // spinner.
        if (!refresh) adapter.setSkeleton();
        load(true, refresh);
    }

    /** Fetches the first page (from cache when allowed) or appends the next one. */
    private void load(boolean first, boolean refresh) {
        // A page request already in flight blocks this one; select clears the flag first when a
        // reset is wanted.
        if (loading) return;
        loading = true;
        // Captured so the callbacks can tell whether select ran after this request began.
        final int g = gen;
        if (!first) adapter.setLoadingMore(true);

        // For you needs a signed-in user: the feed is emptied and a footer links to sign-in, with
        // no request made.
        if ("foryou".equals(cat) && !Auth.in()) {
            loading = false;
            srl.setRefreshing(false);
            adapter.setHeader(null);
            adapter.setItems(new ArrayList<>(), false);
            adapter.setFooterMessage(getString(R.string.foryou_signin),
                    () -> startActivity(new Intent(requireContext(), AuthActivity.class)));
            return;
        }

        String url;
        // Pages after the first pass the cursor as after. With top and cursor abc, the second page
        // is feed?cat=top&n=14&after=abc.
        if ("foryou".equals(cat)) url = Api.v1("foryou" + (cursor != null && !first ? "?after=" + Api.enc(cursor) : ""));
        else url = Api.v1("feed?cat=" + Api.enc(cat) + "&n=14"
                + (cursor != null && !first ? "&after=" + Api.enc(cursor) : ""));

        // Only a first, non-refresh page outside For you may come from cache.
        boolean net = !first || refresh || "foryou".equals(cat);
        // Keeps the call so select and onDestroyView can cancel it.
        call = Api.get(url, !net, new Api.Cb() {
            @Override public void ok(JSONObject json, boolean cached) {
                // Drops replies for an earlier section or refresh, and any reply after the view is
                // gone.
                if (g != gen || !isAdded()) return;
                List<Story> list = new ArrayList<>();
                JSONArray items = json.optJSONArray("items");
                if (items != null)
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null) list.add(Story.from(o));
                    }
                // A missing or JSON-null next ends paging, because the scroll listener stops when
                // the cursor is null.
                cursor = json.isNull("next") ? null : json.optString("next", null);
                if (first) {
                    adapter.setHeader(null);
                    // A first page replaces the list and its header; the second argument is false
                    // for Live and For you.
                    adapter.setItems(list, !"live".equals(cat) && !"foryou".equals(cat));
                    // Only the Top section asks for the discovery header, passing this request's
                    // generation.
                    if ("top".equals(cat)) discover(g);
                } else {
                    adapter.addItems(list);
                }
                // A cached page leaves loading set and the spinner running until an uncached reply
                // or an error arrives, so paging waits for it.
                if (!cached) { loading = false; srl.setRefreshing(false); }
                banner.setVisibility(View.GONE);
                // An empty first page shows a no-results footer instead of a blank list.
                if (list.isEmpty() && first)
                    adapter.setFooterMessage(getString(R.string.no_results), null);
                // A cached reply to a network request is Api.get's offline fallback: it ends as the
                // cache-first path does, with "offline".
                if (cached && net) err("offline");
            }
            @Override public void err(String message) {
                if (g != gen || !isAdded()) return;
                loading = false;
                srl.setRefreshing(false);
                // With nothing on screen, a failure footer offers a retry through select; with
                // stories already shown, only the offline banner appears and the loading-more row
                // is removed.
                if (adapter.items.isEmpty())
                    adapter.setFooterMessage(getString(R.string.failed), () -> select(cat, false));
                else {
                    banner.setText(R.string.offline);
                    banner.setVisibility(View.VISIBLE);
                    adapter.setLoadingMore(false);
                }
            }
        });
    }

    private void discover(int g) {
        // Fetches the discovery block for the header of the Top feed.
        Api.get(Api.v1("home"), true, new Api.Cb() {
            @Override public void ok(JSONObject j, boolean cached) {
                // Skips the header if the section changed or a newer load started, so it never
                // lands on another feed.
                if (g != gen || !isAdded() || !"top".equals(cat)) return;
                // Header taps call goTab on the host, so this fragment must be shown in a
                // MainActivity, or the cast fails.
                adapter.setHeader(new DiscoverView(requireContext(), j,
                        t -> ((MainActivity) requireActivity()).goTab(t)));
            }
            @Override public void err(String m) {}
        });
    }

    @Override public void onDestroyView() {
        // Only the feed call is cancelled; the score, config and discovery callbacks rely on their
        // isAdded checks instead.
        if (call != null) call.cancel();
        super.onDestroyView();
    }
}
