/*
 * Draws an hourly forecast from three parallel arrays that set replaces. Each hour gets a
 * fixed-width column, so the measured width grows with the hour count. onDraw scales the
 * temperatures between their own minimum and maximum in the chosen unit, then draws the line,
 * dots, rain bars and labels column by column.
 */
package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Flat drawn hour-to-hour chart: one column per hour with the temperature
 *  plotted on a line (gradient area fill below), the rain probability as a
 *  vertical bar, and the hour label under it. It measures at least one
 *  column per hour, so it may be wider than its parent. */
public class HourlyChartView extends View {
    /**
     * temp, pop and label are read at the same index, so pop and label need at least as many
     * entries as temp.
     */
    private double[] temp = new double[0];
    private int[] pop = new int[0];
    private String[] label = new String[0];
    /**
     * Temperatures are stored in Celsius; conv converts them only when drawing.
     */
    private boolean fahrenheit;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * pl is the temperature line; pf is the same line closed down to the baseline for the area
     * fill.
     */
    private final Path pl = new Path(), pf = new Path();
    private final int colW;

    public HourlyChartView(Context c) {
        super(c);
        colW = Ui.dp(c, 46);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(c, 2.5f));
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(c.getColor(R.color.brand));
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTextSize(Ui.dp(c, 11));
        bar.setColor(0xFF38BDF8);
        dot.setColor(c.getColor(R.color.brand));
    }

    /** Replaces the data and redraws. */
    void set(double[] t, int[] p, String[] l, boolean fahrenheitUnit) {
        temp = t;
        pop = p;
        label = l;
        fahrenheit = fahrenheitUnit;
        // requestLayout is needed because the width depends on the number of hours.
        requestLayout();
        invalidate();
    }

    /**
     * For example, 20 °C becomes 20 × 9 / 5 + 32 = 68 °F.
     */
    private double conv(double c) { return fahrenheit ? c * 9 / 5 + 32 : c; }

    @Override protected void onMeasure(int ws, int hs) {
        // 24 hours need 24 × 46dp = 1104dp, wider than most parents; the height is always 190dp.
        int w = Math.max(MeasureSpec.getSize(ws), temp.length * colW);
        setMeasuredDimension(w, Ui.dp(getContext(), 190));
    }

    @Override protected void onDraw(Canvas cv) {
        // A line needs at least two points, so fewer draws nothing.
        if (temp.length < 2) return;
        Context cx = getContext();
        final int H = getHeight();
        // With H = 190dp, the line area spans 26 to 126dp, bars 136 to 166dp, percentages sit at
        // 178dp, and hour labels at 186dp.
        final float top = Ui.dp(cx, 26), chartBot = H - Ui.dp(cx, 64),
                barBot = H - Ui.dp(cx, 54), barH = Ui.dp(cx, 30);
        // Temperature range for the vertical scale.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double t : temp) { lo = Math.min(lo, conv(t)); hi = Math.max(hi, conv(t)); }
        double span = hi - lo;
        // When every hour has the same temperature, a span of 1 avoids dividing by zero, and all
        // points sit on chartBot.
        if (span == 0) span = 1;
        pl.reset();
        pf.reset();
        double[] xs = new double[temp.length], ys = new double[temp.length];
        for (int i = 0; i < temp.length; i++) {
            // Each point sits at its column's centre: hour 2 is at 2.5 column widths.
            xs[i] = colW * (i + 0.5f);
            // The maximum maps to top and the minimum to chartBot; with a range of 20 to 30
            // degrees, 25 degrees lands halfway between them.
            ys[i] = top + (1 - (conv(temp[i]) - lo) / span) * (chartBot - top);
            if (i == 0) { pl.moveTo((float) xs[i], (float) ys[i]); pf.moveTo((float) xs[i], chartBot + 8); pf.lineTo((float) xs[i], (float) ys[i]); }
            else { pl.lineTo((float) xs[i], (float) ys[i]); pf.lineTo((float) xs[i], (float) ys[i]); }
        }
        // Drops the fill 8px below chartBot at the last column, then closes back to its start.
        pf.lineTo((float) xs[xs.length - 1], chartBot + 8);
        pf.close();
        int c = cx.getColor(R.color.brand);
        // The fill fades from brand colour at alpha 0x50 at the top to fully transparent at
        // chartBot.
        fill.setShader(new LinearGradient(0, top, 0, chartBot, (c & 0xFFFFFF) | 0x50000000, c & 0xFFFFFF, Shader.TileMode.CLAMP));
        cv.drawPath(pf, fill);
        cv.drawPath(pl, line);
        for (int i = 0; i < temp.length; i++) {
            cv.drawCircle((float) xs[i], (float) ys[i], Ui.dp(cx, 3), dot);
            // temperature value above the dot
            txt.setColor(Ui.text(cx));
            txt.setFakeBoldText(true);
            cv.drawText(Math.round(conv(temp[i])) + "°", (float) xs[i], (float) ys[i] - Ui.dp(cx, 8), txt);
            txt.setFakeBoldText(false);
            // rain-probability bar + percentage
            float h = Math.max(Ui.dp(cx, 2), pop[i] * barH / 100f);
            // Bars at 50% or more are drawn opaque; lower ones are faded.
            bar.setAlpha(pop[i] >= 50 ? 255 : 120);
            cv.drawRoundRect(new RectF((float) xs[i] - Ui.dp(cx, 7), barBot + barH - h,
                    (float) xs[i] + Ui.dp(cx, 7), barBot + barH), 4, 4, bar);
            txt.setColor(Ui.muted(cx));
            txt.setTextSize(Ui.dp(cx, 10));
            cv.drawText(pop[i] + "%", (float) xs[i], barBot + barH + Ui.dp(cx, 12), txt);
            // txt is shared, so the size is restored to 11dp before the hour label and the next
            // column's temperature.
            txt.setTextSize(Ui.dp(cx, 11));
            cv.drawText(label[i], (float) xs[i], H - Ui.dp(cx, 4), txt);
        }
    }
}
