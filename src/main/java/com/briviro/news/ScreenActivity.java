package com.briviro.news;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Shared chrome for the secondary screens: a titled MaterialToolbar with
 * a back arrow followed by a body host (optionally scrollable). Subclasses call
 * screen(title, scroll) — which fills the inherited toolbar and body fields —
 * then add their content.
 */
public abstract class ScreenActivity extends BaseActivity {
    /** The Material toolbar ({@link #screen}). */
    protected MaterialToolbar tb;
    /** Body host, directly under the toolbar. */
    protected FrameLayout host;
    /** Scroller over the body, or null when the caller manages its own scrolling. */
    protected ScrollView sv;
    /** The screen's content. */
    protected LinearLayout body;

    /**
     * Call after super.onCreate. When scroll is false, body is built but not attached and sv stays
     * null, so the caller must put its own view into host.
     */
    protected void screen(CharSequence title, boolean scroll) {
        LinearLayout root = Ui.col(this);
        // Keeps the toolbar clear of the status bar.
        root.setFitsSystemWindows(true);
        tb = new MaterialToolbar(this);
        tb.setTitle(title);
        tb.setNavigationIcon(R.drawable.ic_back);
        tb.setNavigationOnClickListener(v -> finish());
        tb.setTitleTextColor(Ui.text(this));
        tb.setNavigationIconTint(Ui.text(this));
        root.addView(tb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56)));
        host = new FrameLayout(this);
        // Zero height with weight 1 gives host all the space left under the 56dp toolbar.
        root.addView(host, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = Ui.col(this);
        body.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 28));
        if (scroll) {
            sv = new ScrollView(this);
            // Stretches short content to the full viewport height.
            sv.setFillViewport(true);
            sv.addView(body);
            host.addView(sv, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(root);
    }
}
