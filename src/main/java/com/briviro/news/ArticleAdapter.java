package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the article screen, built in code: header, summary, body blocks, live updates,
 * engagement, sources, related stories. Text follows the reading settings on every bind.
 */
final class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What a row tap asks of the screen. */
    interface Actions { void openStory(Story s); void openWeb(); }

    /** One row; t is its kind (0 header … 16 engagement), the other fields what that kind shows. */
    static final class Row {
        final int t;
        String a, b, c, img;
        boolean live, ordered;
        List<String> items;
        Story story;
        Row(int t) { this.t = t; }
    }

    final List<Row> rows = new ArrayList<>();
    private final Actions actions;
    // One engagement block per article, as its constructor fetches reactions and stance.
    private EngageView engage;
    private String engageId;

    ArticleAdapter(Actions actions) { this.actions = actions; }

    /** Replaces the rows with a copy of the list. */
    void set(List<Row> list) { rows.clear(); rows.addAll(list); notifyDataSetChanged(); }

    @Override public int getItemCount() { return rows.size(); }
    @Override public int getItemViewType(int pos) { return rows.get(pos).t; }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (t == 11) return new FeedAdapter.StoryHolder(inf.inflate(R.layout.item_story, parent, false));
        if (t == 14) return new RecyclerView.ViewHolder(inf.inflate(R.layout.item_skeleton, parent, false)) {};
        LinearLayout box = Ui.col(parent.getContext());
        box.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new RecyclerView.ViewHolder(box) {};
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        Row r = rows.get(pos);
        if (h instanceof FeedAdapter.StoryHolder) { ((FeedAdapter.StoryHolder) h).bind(r.story, actions::openStory); return; }
        if (r.t == 14) return;
        LinearLayout box = (LinearLayout) h.itemView;
        Context c = box.getContext();
        box.removeAllViews();
        box.setPadding(Ui.dp(c, 20), Ui.dp(c, 6), Ui.dp(c, 20), Ui.dp(c, 6));
        int brand = c.getColor(R.color.brand);
        switch (r.t) {
            case 0:
                if (r.img != null && !r.img.isEmpty()) box.addView(image(c, r.img), Ui.lp(c, MATCH_PARENT, Ui.dp(c, 210), 0, 8, 0, 12));
                LinearLayout top = Ui.row(c);
                top.addView(tv(c, r.a.toUpperCase(), 12, true, brand));
                if (r.live) top.addView(Ui.pill(c, c.getString(R.string.live_now).toUpperCase(), brand, Color.WHITE),
                        Ui.lp(c, WRAP_CONTENT, WRAP_CONTENT, 10, 0, 0, 0));
                box.addView(top, Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
                box.addView(tv(c, r.b, 26, true, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
                box.addView(tv(c, r.c, 13, false, Ui.muted(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 8));
                break;
            case 1: case 8:
                box.addView(panel(c, r.a, r.items, null, r.t == 8 ? "✓  " : "•  "), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 10));
                break;
            case 2:
                box.addView(panel(c, r.a, null, r.b, null), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 10));
                break;
            case 3: box.addView(tv(c, r.a, 17, false, Ui.text(c))); break;
            case 4: box.addView(tv(c, r.a, 21, true, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0)); break;
            case 5: {
                LinearLayout q = Ui.row(c);
                View bar = new View(c);
                bar.setBackgroundColor(brand);
                q.addView(bar, Ui.lp(c, Ui.dp(c, 3), MATCH_PARENT, 0, 0, 14, 0));
                TextView t = tv(c, r.a, 19, false, Ui.text(c));
                t.setTypeface(t.getTypeface(), Typeface.ITALIC);
                q.addView(t, Ui.weight(1));
                box.addView(q, Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 6));
                break;
            }
            case 6:
                for (int i = 0; i < r.items.size(); i++)
                    box.addView(tv(c, (r.ordered ? (i + 1) + ".  " : "•  ") + r.items.get(i), 17, false, Ui.text(c)),
                            Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 8, 2, 0, 2));
                break;
            case 7:
                if (!r.img.isEmpty()) box.addView(image(c, r.img), Ui.lp(c, MATCH_PARENT, Ui.dp(c, 210), 0, 8, 0, 0));
                if (!r.a.isEmpty()) box.addView(tv(c, r.a, 13, false, Ui.muted(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 6));
                break;
            case 9: {
                box.addView(tv(c, r.a, 13, true, brand), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 4));
                box.addView(tv(c, r.b, 16, false, Ui.text(c)));
                View line = new View(c);
                line.setBackgroundColor(Ui.line(c));
                box.addView(line, Ui.lp(c, MATCH_PARENT, Ui.dp(c, 1), 0, 12, 0, 0));
                break;
            }
            case 10: box.addView(tv(c, r.a, 18, true, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 18, 0, 4)); break;
            case 12: box.addView(tv(c, "•  " + r.a, 14, false, Ui.muted(c))); break;
            case 13: {
                TextView w = tv(c, r.a + "  ›", 15, true, brand);
                w.setPadding(0, Ui.dp(c, 12), 0, Ui.dp(c, 12));
                w.setOnClickListener(v -> actions.openWeb());
                box.addView(w);
                break;
            }
            case 15: {
                View line = new View(c);
                line.setBackgroundColor(Ui.line(c));
                box.addView(line, Ui.lp(c, MATCH_PARENT, Ui.dp(c, 1), 0, 12, 0, 12));
                break;
            }
            case 16:
                box.setPadding(0, 0, 0, 0);
                if (engage == null || !r.a.equals(engageId)) {
                    engage = new EngageView(c, Long.parseLong(r.a), r.b, r.c);
                    engageId = r.a;
                }
                // The one instance moves to whichever holder binds it.
                if (engage.getParent() instanceof ViewGroup) ((ViewGroup) engage.getParent()).removeView(engage);
                box.addView(engage);
                break;
        }
    }

    /** A text in the reader's size, font and, for running text, line spacing. */
    private static TextView tv(Context c, String s, float sp, boolean bold, int color) {
        TextView t = Ui.tv(c, s, sp * Prefs.textScale(), bold, color);
        t.setTypeface(Typeface.create(Prefs.serif() ? "serif" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        if (!bold) t.setLineSpacing(0, Prefs.lineSpacing());
        return t;
    }

    private static ImageView image(Context c, String url) {
        ImageView i = new ImageView(c);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(i).load(url).apply(Ui.images(c)).centerCrop().into(i);
        return i;
    }

    /** A tinted box with a label and either bullet lines or one text. */
    private static View panel(Context c, String label, List<String> items, String text, String mark) {
        LinearLayout p = Ui.col(c);
        p.setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14));
        p.setBackground(Ui.gradient(Ui.chipColor(c), Ui.chipColor(c), 14, c));
        p.addView(tv(c, label, 12, true, c.getColor(R.color.brand)));
        if (items != null) for (String s : items) p.addView(tv(c, mark + s, 16, false, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
        if (text != null) p.addView(tv(c, text, 16, false, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
        return p;
    }
}
