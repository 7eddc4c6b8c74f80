/*
 * Draws a half-circle daylight chart: a dashed track over a baseline, with rise and set labels at
 * the ends and a bold centre label. When the sun is above the horizon, it also draws a solid arc
 * and a sun dot at the given fraction from left to right. Callers push state through set, which
 * clamps the fraction and redraws. onDraw derives all geometry from the current size, and the
 * height is always 150 dp.
 */
package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Progress-of-daylight arc: dashed track, travelled arc and the sun. */
public class SunArcView extends View {
    private double frac;
    private boolean up;
    private String rise = "", set = "", mid = "";
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint done = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sun = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SunArcView(Context c) {
        super(c);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(Ui.dp(c, 3));
        arc.setPathEffect(new DashPathEffect(
                new float[]{Ui.dp(c, 2), Ui.dp(c, 6)}, 0));
        arc.setStrokeCap(Paint.Cap.ROUND);
        done.setStyle(Paint.Style.STROKE);
        done.setStrokeWidth(Ui.dp(c, 4));
        done.setStrokeCap(Paint.Cap.ROUND);
        done.setColor(0xFFF59E0B);
        sun.setColor(0xFFF59E0B);
        txt.setTextAlign(Paint.Align.CENTER);
        base.setStrokeWidth(Ui.dp(c, 1.5f));
    }

    /**
     * fraction is how far the sun has travelled from rise to set. It is clamped to 0..1, so 1.3
     * draws as 1 and -0.2 as 0.
     */
    void set(double fraction, boolean aboveHorizon, String rise,
             String set, String mid) {
        this.frac = Math.max(0, Math.min(1, fraction));
        this.up = aboveHorizon;
        this.rise = rise;
        this.set = set;
        this.mid = mid;
        invalidate();
    }

    @Override protected void onMeasure(int w, int h) {
        // Takes the width from the spec whatever its mode, and uses a fixed height.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 150));
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The baseline sits 28 dp above the bottom to leave room for the labels. The radius is
        // limited by the width less 30 dp per side and by the height less 50 dp. For example, 360
        // × 150 dp gives min(150, 100) = 100 dp.
        float cx = w / 2, cy = h - Ui.dp(getContext(), 28);
        float rx = Math.min(w / 2 - Ui.dp(getContext(), 30), h - Ui.dp(getContext(), 50));
        int line = Ui.line(getContext());
        arc.setColor(line);
        base.setColor(line);
        RectF r = new RectF(cx - rx, cy - rx, cx + rx, cy + rx);
        // Starting at 180° and sweeping 180° clockwise draws the upper half, because screen y
        // grows downward.
        c.drawArc(r, 180, 180, false, arc);
        c.drawLine(cx - rx - Ui.dp(getContext(), 14), cy,
                cx + rx + Ui.dp(getContext(), 14), cy, base);
        if (up) {
            c.drawArc(r, 180, (float) (frac * 180), false, done);
            // The angle runs from π at fraction 0 (left end) to 0 at fraction 1. At 0.5 it is π/2,
            // which puts the sun at the top of the arc, (cx, cy - rx). sin is subtracted because y
            // grows downward.
            double a = Math.PI * (1 - frac);
            float sx = (float) (cx + rx * Math.cos(a));
            float sy = (float) (cy - rx * Math.sin(a));
            // A faint, wider halo is drawn first, then the opaque core over it.
            sun.setAlpha(60);
            c.drawCircle(sx, sy, Ui.dp(getContext(), 13), sun);
            sun.setAlpha(255);
            c.drawCircle(sx, sy, Ui.dp(getContext(), 8), sun);
        }
        txt.setColor(Ui.muted(getContext()));
        txt.setTextSize(Ui.dp(getContext(), 11));
        // Rise and set are centred 18 dp below the baseline at the arc ends. mid sits at 35% of
        // the radius above the baseline, and fake bold is reset afterwards.
        c.drawText(rise, cx - rx, cy + Ui.dp(getContext(), 18), txt);
        c.drawText(set, cx + rx, cy + Ui.dp(getContext(), 18), txt);
        txt.setColor(Ui.text(getContext()));
        txt.setTextSize(Ui.dp(getContext(), 20));
        txt.setFakeBoldText(true);
        c.drawText(mid, cx, cy - rx * 0.35f, txt);
        txt.setFakeBoldText(false);
    }
}
