package com.briviro.news;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Header of the Top section from the site's home summary: market, featured match and weather
 * cards, each leading to its tab. Only the blocks present are shown.
 */
final class DiscoverView extends LinearLayout {
    /** Receives the bottom-navigation item id a card leads to. */
    interface OnTab { void go(int navItemId); }

    DiscoverView(Context c, JSONObject home, OnTab onTab) {
        super(c);
        setOrientation(VERTICAL);
        setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 4));

        JSONObject m = home.optJSONObject("markets");
        JSONArray items = m == null ? null : m.optJSONArray("items");
        if (items != null && items.length() > 0) {
            LinearLayout col = card(c, R.string.tab_markets, R.id.nav_markets, onTab, this);
            ((LinearLayout) col.getChildAt(0)).addView(Ui.pill(c, c.getString(m.optBoolean("open") ? R.string.m_open : R.string.m_closed),
                    Ui.chipColor(c), Ui.text(c)));
            // At most three indices keep the header short.
            for (int i = 0; i < items.length() && i < 3; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                LinearLayout r = Ui.row(c);
                r.addView(Ui.tv(c, it.optString("name"), 14f, true, Ui.text(c)), Ui.weight(1));
                r.addView(Ui.tv(c, Ui.inr(it.optDouble("price"), 2), 14f, false, Ui.text(c)), Ui.lp(c, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0));
                r.addView(Ui.changePill(c, it.optDouble("pct")));
                col.addView(r, Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
            }
        }

        LinearLayout pair = Ui.row(c);
        JSONObject ck = home.optJSONObject("cricket");
        if (ck != null) {
            LinearLayout col = card(c, R.string.tab_cricket, R.id.nav_cricket, onTab, pair);
            if (ck.optBoolean("live")) ((LinearLayout) col.getChildAt(0)).addView(Ui.pill(c,
                    c.getString(R.string.live_now).toUpperCase(), c.getColor(R.color.brand), Color.WHITE));
            col.addView(Ui.tv(c, ck.optString("name"), 14f, true, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 6, 0, 0));
            col.addView(Ui.tv(c, ck.optString("status"), 12f, false, Ui.muted(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 2, 0, 0));
        }
        JSONObject w = home.optJSONObject("weather");
        if (w != null) {
            LinearLayout col = card(c, R.string.tab_weather, R.id.nav_weather, onTab, pair);
            double t = w.optDouble("temp");
            // Same unit as the Weather tab's °C/°F switch.
            long deg = "f".equals(Prefs.get("wx_unit", "c")) ? Math.round(t * 9 / 5 + 32) : Math.round(t);
            col.addView(Ui.tv(c, deg + "°", 24f, true, Ui.text(c)), Ui.lp(c, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 0));
            col.addView(Ui.tv(c, w.optString("name") + " · " + w.optString("text"), 12f, false, Ui.muted(c)));
        }
        if (pair.getChildCount() > 0) addView(pair);
    }

    /** A tappable card under its tab's label; returns the card's column, whose child 0 is the label row. */
    private static LinearLayout card(Context c, int label, int nav, OnTab onTab, LinearLayout into) {
        MaterialCardView card = Ui.card(c);
        LinearLayout col = Ui.col(c);
        col.setPadding(Ui.dp(c, 14), Ui.dp(c, 12), Ui.dp(c, 14), Ui.dp(c, 12));
        LinearLayout head = Ui.row(c);
        head.addView(Ui.tv(c, c.getString(label).toUpperCase(), 11f, true, Ui.muted(c)), Ui.weight(1));
        col.addView(head);
        card.addView(col);
        card.setOnClickListener(v -> onTab.go(nav));
        LinearLayout.LayoutParams lp = Ui.lp(c, into.getOrientation() == HORIZONTAL ? 0 : MATCH_PARENT, WRAP_CONTENT, 4, 4, 4, 4);
        lp.weight = into.getOrientation() == HORIZONTAL ? 1 : 0;
        into.addView(card, lp);
        return col;
    }
}
