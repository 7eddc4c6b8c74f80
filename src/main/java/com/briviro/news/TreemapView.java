package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Market heatmap: one tile per stock, area by weight, grouped by sector,
 * coloured by today's change; a tap reports the stock.
 */
final class TreemapView extends View {
    /** One tile: symbol, sector, change in % and weight. */
    static final class Stock { String sym, sector; double pct, weight; }

    /** Receives the tapped stock. */
    interface OnTap { void tapped(Stock s); }

    OnTap listener;
    private List<List<Stock>> groups = new ArrayList<>();
    private final List<Stock> items = new ArrayList<>();
    private RectF[] tiles = new RectF[0];
    private final RectF r = new RectF();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sym = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pct = new Paint(Paint.ANTI_ALIAS_FLAG);

    TreemapView(Context c) {
        super(c);
        sym.setTextAlign(Paint.Align.CENTER);
        sym.setTextSize(Ui.dp(c, 12));
        sym.setFakeBoldText(true);
        pct.setTextAlign(Paint.Align.CENTER);
        pct.setTextSize(Ui.dp(c, 10));
    }

    /** Sets the stocks: sectors by total weight, heaviest first, each sector's stocks likewise. */
    void set(List<Stock> stocks) {
        Map<String, List<Stock>> bySector = new LinkedHashMap<>();
        for (Stock s : stocks) bySector.computeIfAbsent(s.sector, k -> new ArrayList<>()).add(s);
        groups = new ArrayList<>(bySector.values());
        for (List<Stock> g : groups) g.sort((a, b) -> Double.compare(b.weight, a.weight));
        groups.sort((a, b) -> Double.compare(sum(b), sum(a)));
        items.clear();
        for (List<Stock> g : groups) items.addAll(g);
        layout(getWidth(), getHeight());
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 260));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { layout(w, h); }

    /** Splits the view among sectors, then each sector's rectangle among its stocks. */
    private void layout(int w, int h) {
        tiles = new RectF[items.size()];
        if (groups.isEmpty()) return;
        double[] sw = new double[groups.size()], iw = new double[items.size()];
        int[] start = new int[groups.size() + 1];
        for (int g = 0; g < sw.length; g++) { sw[g] = sum(groups.get(g)); start[g + 1] = start[g] + groups.get(g).size(); }
        for (int i = 0; i < iw.length; i++) iw[i] = items.get(i).weight;
        RectF[] sectors = new RectF[sw.length];
        split(sw, 0, sw.length, new RectF(0, 0, w, h), sectors);
        for (int g = 0; g < sw.length; g++) split(iw, start[g], start[g + 1], sectors[g], tiles);
    }

    /** Cuts r across its longer side into two parts of near-equal weight, recursively. */
    private static void split(double[] w, int from, int to, RectF r, RectF[] out) {
        if (to - from == 1) { out[from] = r; return; }
        double sum = 0;
        for (int i = from; i < to; i++) sum += w[i];
        int mid = from + 1;
        double acc = w[from];
        while (mid < to - 1 && Math.abs(sum / 2 - acc - w[mid]) < Math.abs(sum / 2 - acc)) acc += w[mid++];
        float f = (float) (acc / sum);
        if (r.width() >= r.height()) {
            float x = r.left + r.width() * f;
            split(w, from, mid, new RectF(r.left, r.top, x, r.bottom), out);
            split(w, mid, to, new RectF(x, r.top, r.right, r.bottom), out);
        } else {
            float y = r.top + r.height() * f;
            split(w, from, mid, new RectF(r.left, r.top, r.right, y), out);
            split(w, mid, to, new RectF(r.left, y, r.right, r.bottom), out);
        }
    }

    private static double sum(List<Stock> g) {
        double s = 0;
        for (Stock x : g) s += x.weight;
        return s;
    }

    @Override protected void onDraw(Canvas c) {
        Context cx = getContext();
        float gap = Ui.dp(cx, 1), pad = Ui.dp(cx, 4);
        for (int i = 0; i < tiles.length; i++) {
            Stock s = items.get(i);
            r.set(tiles[i]);
            r.inset(gap, gap);
            // Moves of 3% or more get the full colour; smaller ones fade towards the card.
            float k = Double.isNaN(s.pct) ? 0 : (float) Math.min(1, Math.abs(s.pct) / 3);
            int base = cx.getColor(s.pct >= 0 ? R.color.up : R.color.down);
            fill.setColor(Double.isNaN(s.pct) ? Ui.chipColor(cx) : (base & 0x00FFFFFF) | ((int) (0x50 + 0xAF * k) << 24));
            c.drawRoundRect(r, gap * 3, gap * 3, fill);
            int fg = k > 0.4f ? Color.WHITE : Ui.text(cx);
            sym.setColor(fg);
            pct.setColor(fg);
            // Labels only where the symbol fits: symbol and change when tall enough, else the symbol.
            float line = sym.getTextSize();
            if (r.width() < sym.measureText(s.sym) + pad * 2 || r.height() < line + pad * 2) continue;
            if (r.height() >= line + pct.getTextSize() + pad * 3) {
                c.drawText(s.sym, r.centerX(), r.centerY() - pad / 2, sym);
                c.drawText(Ui.pct(s.pct), r.centerX(), r.centerY() + pct.getTextSize(), pct);
            } else c.drawText(s.sym, r.centerX(), r.centerY() - (sym.ascent() + sym.descent()) / 2, sym);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (e.getAction() != MotionEvent.ACTION_UP) return super.onTouchEvent(e);
        for (int i = 0; i < tiles.length; i++) {
            if (!tiles[i].contains(e.getX(), e.getY())) continue;
            performClick();
            if (listener != null) listener.tapped(items.get(i));
            return true;
        }
        return true;
    }
}
