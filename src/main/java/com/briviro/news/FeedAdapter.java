/*
 * Turns a list of stories plus loading state into RecyclerView rows. While the skeleton flag is
 * set it reports seven placeholder rows; otherwise it shows an optional hero story, an optional
 * header view, the story cards and at most one footer row. Every setter rewrites the state flags
 * and calls notifyDataSetChanged, so the whole list rebinds after any change. getItemViewType and
 * onBindViewHolder share the mapping in hpos and idx, which shifts story indices past the header
 * slot. StoryHolder fills story rows and passes taps to Click, while the footer is rebuilt on each
 * bind.
 */
package com.briviro.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

/** Feed adapter: wide hero, illustrated cards, skeletons while loading, an optional header,
 *  and a "loading more" footer or a message with a retry button. */
final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface Click { void open(Story s); }

    /**
     * View-type codes from getItemViewType; onCreateViewHolder builds the footer for any code it
     * does not match first.
     */
    private static final int HERO = 0, STORY = 1, SKEL = 2, FOOT = 3, HEAD = 4;
    /**
     * Loaded stories in display order; when hero is set, element 0 uses the wide layout.
     */
    final List<Story> items = new ArrayList<>();
    private final Click click;
    private boolean skeleton = false;     // shows skeletons while the first batch loads
    private boolean loadingMore = false;  // "loading more" footer
    private boolean hero = false;
    // View that, when set, heads the feed (after the hero if there is one).
    private View header;
    private String footerMsg = null;      // message footer
    private Runnable retry = null;

    /** Replaces the header and notifies. */
    void setHeader(View v) { header = v; notifyDataSetChanged(); }
    /**
     * The header takes a row only when real stories are shown; during skeleton loading or with an
     * empty list it is hidden, so positions map straight onto items.
     */
    private int headerCount() { return (header != null && !skeleton && !items.isEmpty()) ? 1 : 0; }
    /**
     * Slot the header occupies: 1 when the hero holds position 0, else 0.
     */
    private int hpos() { return hero ? 1 : 0; }
    /** item position (header left out) → index in `items` */
    private int idx(int position) { return (headerCount() == 1 && position > hpos()) ? position - 1 : position; }

    FeedAdapter(Click click) { this.click = click; }

    /**
     * Clears stories and footer so only placeholders are counted until setItems or addItems clears
     * the flag.
     */
    void setSkeleton() { items.clear(); skeleton = true; footerMsg = null; loadingMore = false; notifyDataSetChanged(); }
    void setItems(List<Story> list, boolean hero) {
        items.clear(); items.addAll(list); this.hero = hero; skeleton = false; footerMsg = null; loadingMore = false;
        notifyDataSetChanged();
    }
    /**
     * Appending also drops any footer, so a later page needs setLoadingMore again to show the
     * spinner.
     */
    void addItems(List<Story> list) {
        items.addAll(list);
        skeleton = false; loadingMore = false; footerMsg = null;
        notifyDataSetChanged();
    }
    void setLoadingMore(boolean v) { loadingMore = v; notifyDataSetChanged(); }
    /** Message footer with a retry button. */
    void setFooterMessage(String msg, Runnable retryCb) {
        // The retry callback is stored apart from the message; its button is only built while
        // footerMsg is non-null.
        footerMsg = msg; retry = retryCb; skeleton = false; loadingMore = false;
        notifyDataSetChanged();
    }
    /**
     * One footer row at most; if both flags are set, the message is what onBindViewHolder draws.
     */
    private int footerCount() { return (loadingMore || footerMsg != null) ? 1 : 0; }

    @Override public int getItemCount() {
        if (skeleton) return 7;
        return items.size() + headerCount() + footerCount();
    }

    @Override public int getItemViewType(int pos) {
        if (skeleton) return SKEL;
        if (headerCount() == 1 && pos == hpos()) return HEAD;
        // Example with hero, header, three stories and a footer (five rows): position 0 maps to
        // index 0 (hero), 1 is the header, 2 and 3 map to indices 1 and 2, and 4 maps to 3, which
        // equals items.size() and so becomes the footer.
        int i = idx(pos);
        if (i >= items.size()) return FOOT;
        if (hero && i == 0) return HERO;
        return STORY;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (t == HERO) return new StoryHolder(inf.inflate(R.layout.item_hero, parent, false));
        if (t == STORY) return new StoryHolder(inf.inflate(R.layout.item_story, parent, false));
        if (t == HEAD) {
            View h = header;
            // A View can have only one parent, so the shared header is detached from any earlier
            // parent before a new holder wraps it; adding it while still attached would throw.
            if (h.getParent() instanceof ViewGroup) ((ViewGroup) h.getParent()).removeView(h);
            h.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(h) {};
        }
        if (t == SKEL) return new RecyclerView.ViewHolder(inf.inflate(R.layout.item_skeleton, parent, false)) {};
        // footer
        LinearLayout box = new LinearLayout(parent.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER);
        // Fixed 96dp height; its children are added in onBindViewHolder.
        box.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Ui.dp(parent.getContext(), 96)));
        return new RecyclerView.ViewHolder(box) {};
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // Hero and story rows both use StoryHolder, so the same idx mapping serves both.
        if (h instanceof StoryHolder) { ((StoryHolder) h).bind(items.get(idx(pos)), click); return; }
        int t = getItemViewType(pos);
        // Apart from the stories, only the footer (status + retry) is bound here.
        if (t != FOOT) return;
        LinearLayout box = (LinearLayout) h.itemView;
        // A recycled footer still holds the previous state's children, so they are removed first.
        box.removeAllViews();
        if (footerMsg != null) {
            TextView msg = Ui.tv(box.getContext(), footerMsg, 14, false, Ui.muted(box.getContext()));
            msg.setGravity(android.view.Gravity.CENTER); box.addView(msg);
            TextView rt = Ui.tv(box.getContext(), box.getContext().getString(R.string.retry), 14, true, box.getContext().getColor(R.color.brand));
            rt.setPadding(Ui.dp(box.getContext(), 16), Ui.dp(box.getContext(), 10), Ui.dp(box.getContext(), 16), Ui.dp(box.getContext(), 10));
            // Reads the field at click time, so the callback from the latest setFooterMessage is
            // the one run.
            rt.setOnClickListener(v -> { if (retry != null) retry.run(); });
            // A null retry callback offers no retry.
            if (retry != null) box.addView(rt);
        } else {
            // Without a message the footer exists because loadingMore is set, drawn as an
            // indeterminate spinner.
            ProgressBar pb = new ProgressBar(box.getContext()); pb.setIndeterminate(true);
            box.addView(pb, Ui.lp(Ui.dp(box.getContext(), 28), Ui.dp(box.getContext(), 28)));
        }
    }

    static final class StoryHolder extends RecyclerView.ViewHolder {
        final TextView cat, title, meta, live; final ImageView img; final View root;
        StoryHolder(View root) {
            super(root); this.root = root;
            cat = root.findViewById(R.id.cat); title = root.findViewById(R.id.title);
            meta = root.findViewById(R.id.meta); live = root.findViewById(R.id.live); img = root.findViewById(R.id.img);
        }
        void bind(Story s, Click click) {
            // Stories whose cs is "fact-check" get a check mark and the localized label instead of
            // the upper-cased category.
            cat.setText("fact-check".equals(s.cs) ? "✔ " + root.getContext().getString(R.string.fact_check) : s.cat.toUpperCase());
            title.setText(s.title);
            StringBuilder sb = new StringBuilder(s.ago);
            // Reading time is appended only for positive minutes on stories that are not live; a
            // live story shows just its ago text.
            if (s.rm > 0 && !s.live) sb.append("  ·  ").append(root.getContext().getString(R.string.read_min, s.rm));
            meta.setText(sb);
            live.setVisibility(s.live ? View.VISIBLE : View.GONE);
            // With no image URL the Glide request is cleared and the drawable removed, so a
            // recycled holder does not keep the previous story's picture.
            if (s.img != null) Glide.with(img).load(s.img).apply(Ui.images(img.getContext())).centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(150)).into(img);
            else { Glide.with(img).clear(img); img.setImageDrawable(null); }
            // Taps go to the card view when the layout has one, otherwise to the whole row.
            View card = root.findViewById(R.id.card) != null ? root.findViewById(R.id.card) : root;
            card.setOnClickListener(v -> click.open(s));
        }
    }

}
