/*
 * Draws a series of values as a line over a gradient-filled area, with an optional dashed guide
 * for a previous close and a touch-driven scrub marker. set() stores the data, picks the up or
 * down color and invalidates. onDraw rescales everything to the current size on every pass. Touch
 * events turn the finger's x position into a point index, redraw the marker and report the index
 * to an OnScrub listener. The listener's owner can then read timeAt and valueAt for that index.
 */
package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Small line chart with gradient fill + prev-close guide + scrub. */
public class LineChartView extends View {
    /**
     * Receives the scrubbed index while touching, then -1 with false once the finger lifts or the
     * gesture is cancelled.
     */
    interface OnScrub { void at(int index, boolean touching); }

    private double[] y = new double[0];
    private long[] t = new long[0];
    /**
     * NaN means there is no previous close. In that case no guide line is drawn and the first
     * value serves as the trend baseline.
     */
    private double prev = Double.NaN;
    /**
     * -1 means no scrub marker is shown.
     */
    private int scrub = -1;
    private boolean up = true;
    private String prefix = "";

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guide = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pl = new Path(), pf = new Path();
    OnScrub listener;

    public LineChartView(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(Ui.dp(c, 2));
        line.setStrokeJoin(Paint.Join.ROUND); line.setStrokeCap(Paint.Cap.ROUND);
        guide.setStyle(Paint.Style.STROKE); guide.setStrokeWidth(Ui.dp(c, 1));
        guide.setPathEffect(new DashPathEffect(new float[]{Ui.dp(c, 3), Ui.dp(c, 4)}, 0));
        txt.setTextSize(Ui.dp(c, 11));
    }

    void set(double[] values, long[] times, double prevClose, String currency) {
        // Null arrays become empty ones, so onDraw and touch handling simply do nothing for them.
        y = values == null ? new double[0] : values;
        t = times == null ? new long[0] : times;
        prev = prevClose;
        prefix = currency == null ? "" : currency;
        // The last value is compared with prev, or with the first value when prev is NaN. For
        // example, [100, 98] with no prev gives 98 >= 100, which is false, so the down color is
        // used. Fewer than two points count as up.
        up = y.length < 2 || y[y.length - 1] >= (Double.isNaN(prev) ? y[0] : prev);
        scrub = -1;
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // The height is fixed at 220dp whatever height spec the parent passes.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Ui.dp(getContext(), 220));
    }

    @Override protected void onDraw(Canvas c) {
        if (y.length < 2) return;
        int W = getWidth(), H = getHeight();
        float pad = Ui.dp(getContext(), 14), bottom = H - Ui.dp(getContext(), 22);
        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
        for (double v : y) { mn = Math.min(mn, v); mx = Math.max(mx, v); }
        // Including prev in the value range keeps the guide line inside the plot area.
        if (!Double.isNaN(prev)) { mn = Math.min(mn, prev); mx = Math.max(mx, prev); }
        // A flat series would divide by zero, so a span of 1 keeps it drawable as a straight line.
        double span = mx - mn; if (span == 0) span = 1;
        int accent = getContext().getColor(up ? R.color.up : R.color.down);
        pl.reset(); pf.reset();
        // Points are spread over the full width, so the last one lands exactly at x = W.
        float step = W / (float) (y.length - 1);
        for (int i = 0; i < y.length; i++) {
            float x = i * step;
            // The max maps to y = pad and the min to bottom. With mn 90 and mx 110, a value of 100
            // sits halfway between them.
            float py = (float) (pad + (1 - (y[i] - mn) / span) * (bottom - pad));
            // The fill path starts on the baseline below the first point and follows the line.
            // After the loop it is closed back along the baseline.
            if (i == 0) { pl.moveTo(x, py); pf.moveTo(x, bottom); } else pl.lineTo(x, py);
            pf.lineTo(x, py);
        }
        pf.lineTo(W, bottom); pf.close();
        // The gradient runs from the accent color at alpha 0x55 at the top to fully transparent at
        // the baseline.
        fill.setShader(new LinearGradient(0, pad, 0, bottom,
                (accent & 0x00FFFFFF) | 0x55000000, accent & 0x00FFFFFF, Shader.TileMode.CLAMP));
        c.drawPath(pf, fill);
        if (!Double.isNaN(prev)) {
            // The guide paint is shared with the scrub line, so its color is set again before each
            // use.
            guide.setColor(Ui.muted(getContext()));
            float gy = (float) (pad + (1 - (prev - mn) / span) * (bottom - pad));
            c.drawLine(0, gy, W, gy, guide);
        }
        line.setColor(accent); c.drawPath(pl, line);
        txt.setColor(Ui.muted(getContext()));
        // The max label sits just above the plot area and the min label below the baseline.
        c.drawText(prefix + Ui.inr(mx, 2), 4, pad - 2, txt);
        c.drawText(prefix + Ui.inr(mn, 2), 4, bottom + Ui.dp(getContext(), 14), txt);

        // The marker is drawn only while a touch is active, and the range check keeps y[scrub] in
        // bounds.
        if (scrub >= 0 && scrub < y.length) {
            float sx = scrub * step, sy = (float) (pad + (1 - (y[scrub] - mn) / span) * (bottom - pad));
            guide.setColor(Ui.text(getContext()));
            c.drawLine(sx, pad, sx, bottom, guide);
            dot.setColor(accent); c.drawCircle(sx, sy, Ui.dp(getContext(), 5), dot);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (y.length < 2) return false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
                // This stops a scrolling parent from taking over the gesture while the user
                // scrubs.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The index is x divided by the point spacing, rounded and clamped. With width 300
                // and 4 points the step is 100, so x 160 picks index 2, and touches past either
                // edge clamp to 0 or 3.
                scrub = Math.max(0, Math.min(y.length - 1, Math.round(e.getX() / (getWidth() / (float) (y.length - 1)))));
                invalidate();
                if (listener != null) listener.at(scrub, true);
                return true;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling clears the marker and tells the listener that touching
                // ended.
                scrub = -1; invalidate();
                if (listener != null) listener.at(-1, false);
                return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Out-of-range indices give 0 here and NaN from valueAt. t is bounds-checked on its own
     * because its length need not match y.
     */
    long timeAt(int i) { return i >= 0 && i < t.length ? t[i] : 0; }
    double valueAt(int i) { return i >= 0 && i < y.length ? y[i] : Double.NaN; }
}
