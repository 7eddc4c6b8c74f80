/*
 * Builds a full-screen story viewer over the "top" array of the briefing response, showing one
 * story at a time with a photo, a headline block and one progress segment per story. onCreate
 * assembles the view tree and requests the data. Its callback fills list, rebuilds segs and calls
 * show, which binds the story and replaces the shared timer and zoom animators. When the timer
 * finishes on its own it calls next, and moving past the last story finishes the activity.
 * Touches, onPause and onResume all go through hold, which pauses or resumes both animators and
 * records paused so that a later show starts paused too.
 */
package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immersive top-headline cards with story segments: tap to advance, hold to
 *  pause, swipe down to dismiss. */
public class StoriesActivity extends BaseActivity {
    /**
     * Milliseconds each story stays on screen before auto-advance. The zoom runs 600 ms longer so
     * it is still moving when the switch happens.
     */
    private static final long DUR = 7000;

    /**
     * Stories in display order. After buildSegs, index k here matches index k in segs.
     */
    private final List<Story> list = new ArrayList<>();
    private final List<ProgressBar> segs = new ArrayList<>();
    private FrameLayout root, stage;
    private LinearLayout segRow, body;
    private ImageView img;
    private TextView chip, count, title, ex;
    private ImageButton save;
    /**
     * timer fills the current segment and triggers next. zoom slowly scales img. show replaces
     * both for each story, and onDestroy cancels them.
     */
    private ValueAnimator timer;
    private ObjectAnimator zoom;
    /**
     * Index of the story on screen, or -1 until the first show. Every handler that reads
     * list.get(cur) checks the range first.
     */
    private int cur = -1;
    /**
     * Set by hold, so show can start new animators already paused while a finger is down or the
     * activity is paused.
     */
    private boolean paused;
    /**
     * Y of the last ACTION_DOWN, used as the origin for the drag distance.
     */
    private float downY;

    private boolean isHindi() { return "hi".equals(Prefs.lang()); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Draw edge-to-edge: the photo fills the status/nav bar areas and the
        // overlay UI is padded by the real inset heights instead of guessing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Stories advance without any touches, so the screen is kept awake for as long as the
        // activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Stage (image + scrims) — separate so drag-to-close can move the photo.
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stage.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View top = new View(this);
        // Top scrim fades from dark to clear so the white segments and chip stay readable over
        // bright photos.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xAA000000, 0}));
        stage.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 160)));
        View bot = new View(this);
        // Taller and darker bottom scrim behind the headline, excerpt and buttons.
        bot.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF2000000, 0xB0000000, 0}));
        stage.addView(bot, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 460), Gravity.BOTTOM));

        // Top chrome: segments + chip/counter/close (padded by the status bar)
        LinearLayout topwrap = Ui.col(this);
        int sbH = statusBarHeight();
        topwrap.setPadding(Ui.dp(this, 12), sbH + Ui.dp(this, 8),
                Ui.dp(this, 12), 0);
        // Left empty here; buildSegs fills it once the number of stories is known.
        segRow = Ui.row(this);
        topwrap.addView(segRow, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 3)));
        LinearLayout meta = Ui.row(this);
        chip = Ui.tv(this, "", 11, true, Color.WHITE);
        chip.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        chip.setLetterSpacing(0.08f);
        GradientDrawable cpill = new GradientDrawable();
        cpill.setColor(getColor(R.color.brand));
        // A radius of 99 dp is more than half of any of these heights, so the background draws as
        // a full pill.
        cpill.setCornerRadius(Ui.dp(this, 99));
        chip.setBackground(cpill);
        meta.addView(chip);
        count = Ui.tv(this, "", 12, true, 0xCCFFFFFF);
        meta.addView(count, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 10, 0, 0, 0));
        View grow = new View(this);
        // A zero-width weighted spacer pushes the close button to the right edge.
        meta.addView(grow, new LinearLayout.LayoutParams(0, 1, 1f));
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close);
        close.setColorFilter(Color.WHITE);
        close.setBackground(null);
        close.setOnClickListener(v -> finish());
        meta.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        topwrap.addView(meta, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        root.addView(topwrap, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // Bottom content (padded by the navigation bar)
        body = Ui.col(this);
        int nbH = navBarHeight();
        body.setPadding(Ui.dp(this, 22), 0, Ui.dp(this, 22), nbH + Ui.dp(this, 22));
        title = Ui.tv(this, "", 28, true, Color.WHITE);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setLineSpacing(0, 1.08f);
        title.setMaxLines(5);
        title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title);
        ex = Ui.tv(this, "", 15, false, 0xE6FFFFFF);
        ex.setLineSpacing(0, 1.2f);
        ex.setMaxLines(4);
        ex.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(ex, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 0));
        LinearLayout cta = Ui.row(this);
        // The label depends on Prefs.lang(): "hi" picks the escaped string, and any other value
        // picks English.
        TextView readFull = Ui.tv(this, isHindi()
                        ? "\u092a\u0942\u0930\u0940 \u0916\u093c\u092c\u0930 \u092a\u0922\u093c\u0947\u0902"
                        : "Read full story",
                14, true, 0xFF111111);
        readFull.setGravity(Gravity.CENTER);
        readFull.setPadding(Ui.dp(this, 22), Ui.dp(this, 13), Ui.dp(this, 22), Ui.dp(this, 13));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.WHITE);
        pill.setCornerRadius(Ui.dp(this, 99));
        readFull.setBackground(pill);
        readFull.setOnClickListener(v -> openFull());
        cta.addView(readFull);
        View sp = new View(this);
        cta.addView(sp, new LinearLayout.LayoutParams(0, 1, 1f));
        save = glass(R.drawable.ic_bookmark_border);
        // If the story has no base, it is filled from Api.base() before saving, and the change
        // persists in list. The value returned by Prefs.toggleSaved goes to Auth.pushBookmark, and
        // paintSave then updates the icon.
        save.setOnClickListener(v -> {
            if (cur < 0 || cur >= list.size()) return;
            Story s = list.get(cur);
            s.base = s.base.isEmpty() ? Api.base() : s.base;
            Auth.pushBookmark(s, Prefs.toggleSaved(s));
            v.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
            paintSave();
        });
        ImageButton share = glass(R.drawable.ic_share);
        share.setOnClickListener(v -> {
            if (cur < 0 || cur >= list.size()) return;
            Story s = list.get(cur);
            // The share text is the title on one line, then base (or Api.base() if base is empty)
            // joined to path, with fixed campaign query parameters appended.
            String u = (s.base.isEmpty() ? Api.base() : s.base) + s.path;
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, s.title + "\n" + u
                                    + "?utm_source=android_app&utm_medium=share&utm_campaign=story-share"),
                    getString(R.string.share)));
        });
        cta.addView(save, Ui.lp(this, Ui.dp(this, 46), Ui.dp(this, 46), 0, 0, 10, 0));
        cta.addView(share, new LinearLayout.LayoutParams(Ui.dp(this, 46), Ui.dp(this, 46)));
        body.addView(cta, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 20, 0, 0));
        root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // Tap zones + hold + drag-to-dismiss layer
        GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Taps in the left 32% go back and all others go forward. For example, on a
                // 1080-px-wide root, anything left of x = 345.6 calls prev.
                if (e.getX() < root.getWidth() * 0.32f) prev(); else next();
                return true;
            }
        });
        View touch = new View(this);
        // The GestureDetector sees each event first, so on a tap, prev or next runs at ACTION_UP
        // before hold(false). The new story's animators are therefore created paused and then
        // resumed. Returning true claims the whole stream so MOVE and UP arrive.
        touch.setOnTouchListener((v, e) -> {
            gd.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = e.getY();
                    hold(true);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Only downward drags move the view. The photo follows at 60% of the finger's
                    // travel, and alpha falls from 1 to its floor of 0.4 at 540 px, since 1 -
                    // 540/900 = 0.4.
                    float dy = e.getY() - downY;
                    if (dy > 0) {
                        stage.setTranslationY(dy * 0.6f);
                        root.setAlpha(Math.max(0.4f, 1f - dy / 900f));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing more than 120 dp below the down point dismisses with a fade.
                    // Anything shorter, including a tap, snaps the photo back and resumes
                    // playback.
                    if (e.getY() - downY > Ui.dp(this, 120)) {
                        finish();
                        overridePendingTransition(0, android.R.anim.fade_out);
                    } else {
                        stage.animate().translationY(0).setDuration(160).start();
                        root.setAlpha(1f);
                        hold(false);
                    }
                    break;
            }
            return true;
        });
        // Index 1 places the layer directly above stage. The photo stays beneath it while the
        // chrome and body remain above.
        root.addView(touch, 1, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // top chrome + bottom content must stay above the zone layer
        topwrap.bringToFront();
        body.bringToFront();
        setContentView(root);

        // ok may run more than once, with cached telling the results apart. A fresh result
        // replaces the list and segments, and show(max(0, cur)) keeps the current position. If the
        // new list is shorter than cur, show finishes the activity.
        Api.get(Api.v1("briefing"), true, new Api.Cb() {
            @Override public void ok(JSONObject d, boolean cached) {
                if (!list.isEmpty() && cached) return; // a cached result only fills an empty list
                JSONArray tops = d.optJSONArray("top");
                list.clear();
                for (int i = 0; tops != null && i < tops.length(); i++)
                    list.add(Story.from(tops.optJSONObject(i)));
                // An empty or missing "top" array leaves the screen blank with no segments.
                if (list.isEmpty()) return;
                buildSegs();
                show(Math.max(0, cur));
            }
            // Errors are ignored, so the screen keeps whatever it already shows.
            @Override public void err(String m) {}
        });
    }

    /**
     * Builds a round, translucent icon button with a faint white outline; the save and share
     * buttons use it.
     */
    private ImageButton glass(int icon) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setColorFilter(Color.WHITE);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(0x33FFFFFF);
        d.setStroke(Ui.dp(this, 1), 0x44FFFFFF);
        b.setBackground(d);
        return b;
    }

    /**
     * Reads the platform status_bar_height dimen and falls back to 28 dp when it is missing, so
     * the top chrome still clears the status bar.
     */
    private int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : Ui.dp(this, 28);
    }

    /**
     * Unlike the status bar, there is no fallback here: a missing dimen gives 0 padding.
     */
    private int navBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Rebuilds one horizontal ProgressBar per story with a max of 1000. The ids let ProgressBar
     * find the track and the fill. The ClipDrawable reveals the fill from the start edge by level,
     * so a progress of 500 shows half of the white bar. Every bar except the first gets a 3 dp
     * left gap.
     */
    private void buildSegs() {
        segRow.removeAllViews();
        segs.clear();
        for (int i = 0; i < list.size(); i++) {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(1000);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x55FFFFFF);
            bg.setCornerRadius(Ui.dp(this, 3));
            GradientDrawable fg = new GradientDrawable();
            fg.setColor(Color.WHITE);
            fg.setCornerRadius(Ui.dp(this, 3));
            LayerDrawable ld = new LayerDrawable(new Drawable[]{
                    bg, new ClipDrawable(fg, Gravity.START,
                    ClipDrawable.HORIZONTAL)});
            ld.setId(0, android.R.id.background);
            ld.setId(1, android.R.id.progress);
            pb.setProgressDrawable(ld);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
            lp.setMargins(i == 0 ? 0 : Ui.dp(this, 3), 0, 0, 0);
            segRow.addView(pb, lp);
            segs.add(pb);
        }
    }

    /**
     * A negative index is clamped to 0, and an index past the end finishes the activity instead of
     * showing anything.
     */
    private void show(int i) {
        if (list.isEmpty()) return;
        if (i < 0) i = 0;
        if (i >= list.size()) { finish(); return; }
        cur = i;
        Story s = list.get(i);
        // Earlier segments are full, and the current and later ones are empty, so going back
        // clears the segment just left.
        for (int k = 0; k < segs.size(); k++)
            segs.get(k).setProgress(k < i ? 1000 : 0);
        chip.setText(s.cat.toUpperCase());
        chip.setVisibility(s.cat.isEmpty() ? View.GONE : View.VISIBLE);
        // For example, the third of eight stories reads as its ago text, then "·", then "3/8".
        count.setText(s.ago + "  ·  " + (i + 1) + "/" + list.size());
        title.setText(s.title);
        ex.setText(s.ex);
        ex.setVisibility(s.ex.isEmpty() ? View.GONE : View.VISIBLE);
        paintSave();
        // Stories without an image get a flat dark fill instead of keeping the previous photo.
        if (s.img != null) {
            Glide.with(this).load(s.img).apply(Ui.images(this)).centerCrop().into(img);
        } else {
            img.setImageDrawable(new ColorDrawable(0xFF1A1A1F));
        }
        // The text block slides up 18 dp while fading in over 260 ms.
        body.setAlpha(0f);
        body.setTranslationY(Ui.dp(this, 18));
        body.animate().alpha(1f).translationY(0).setDuration(260).start();

        // The old zoom is cancelled and the scale reset, so each story starts at 1x and grows to
        // 1.1x.
        if (zoom != null) zoom.cancel();
        img.setScaleX(1f);
        img.setScaleY(1f);
        zoom = ObjectAnimator.ofPropertyValuesHolder(img,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.1f));
        zoom.setDuration(DUR + 600);
        zoom.setInterpolator(new LinearInterpolator());
        zoom.start();

        // Cancelling also fires onAnimationEnd. The cancelled flag stops a replaced timer from
        // calling next, and the idx == cur check ignores timers for stories no longer shown.
        if (timer != null) timer.cancel();
        ProgressBar pb = segs.get(i);
        timer = ValueAnimator.ofInt(0, 1000);
        timer.setDuration(DUR);
        timer.setInterpolator(new LinearInterpolator());
        // pb is captured as segment i, so late updates never touch another story's bar.
        timer.addUpdateListener(a -> pb.setProgress((int) a.getAnimatedValue()));
        final int idx = i;
        timer.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;
            @Override public void onAnimationCancel(Animator a) { cancelled = true; }
            @Override public void onAnimationEnd(Animator a) {
                if (!cancelled && idx == cur) next();
            }
        });
        timer.start();
        // While held or in the background, the new animators start and pause immediately, and
        // hold(false) later resumes them.
        if (paused) { timer.pause(); zoom.pause(); }
    }

    /**
     * Shows the filled bookmark when Prefs reports the current story's id as saved.
     */
    private void paintSave() {
        if (cur < 0 || cur >= list.size()) return;
        save.setImageResource(Prefs.isSaved(list.get(cur).id)
                ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);
    }

    /**
     * At the last story this finishes the activity. The same path ends the activity when the last
     * timer runs out.
     */
    private void next() {
        root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        if (cur + 1 >= list.size()) finish(); else show(cur + 1);
    }

    /**
     * At the first story this replays it, resetting its segment and timer.
     */
    private void prev() {
        root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        show(Math.max(0, cur - 1));
    }

    /**
     * The null checks matter because the lifecycle calls this before the first show. In that case
     * only paused is recorded.
     */
    private void hold(boolean h) {
        paused = h;
        if (timer != null) { if (h) timer.pause(); else timer.resume(); }
        if (zoom != null) { if (h) zoom.pause(); else zoom.resume(); }
    }

    /**
     * Opens the article for the current story, using Api.base() when the story has no base of its
     * own.
     */
    private void openFull() {
        if (cur < 0 || cur >= list.size()) return;
        Story s = list.get(cur);
        ArticleActivity.start(this, s, s.base.isEmpty() ? Api.base() : s.base);
    }

    /**
     * Leaving the screen freezes the story, and returning continues it from the same point.
     */
    @Override protected void onPause() { super.onPause(); hold(true); }

    @Override protected void onResume() { super.onResume(); hold(false); }

    @Override protected void onDestroy() {
        // Cancelling marks the timer's listener as cancelled, so no next or finish runs after
        // destruction.
        if (timer != null) timer.cancel();
        if (zoom != null) zoom.cancel();
        super.onDestroy();
    }
}
