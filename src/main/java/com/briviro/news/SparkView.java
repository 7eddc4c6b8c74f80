/*
 * Draws a series of values as a polyline scaled to fill the view, with a gradient area beneath it.
 * set() swaps in the data and trend flag and invalidates. onDraw recomputes the value range and
 * rebuilds both reused paths on every pass.
 */
package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/**
 * A tiny sparkline: draws values as a line with a soft gradient fill
 * underneath, colored by the trend direction.
 */
public class SparkView extends View {

    private double[] data = new double[0];
    private boolean up = true;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();

    public SparkView(Context c) {
        super(c);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(c, 2));
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the values and trend direction, then redraws. */
    void set(double[] values, boolean upTrend) {
        // A null array becomes empty, so onDraw never dereferences null.
        this.data = values == null ? new double[0] : values;
        this.up = upTrend;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A line needs two points; fewer draws nothing.
        if (data.length < 2) return;

        int W = getWidth(), H = getHeight();

        // Value range; a flat series gets a range of 1 to avoid dividing by zero.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : data) { min = Math.min(min, v); max = Math.max(max, v); }
        double range = max - min;
        // With a flat series every point maps to y = H - pad, a line along the bottom.
        if (range == 0) range = 1;

        int color = getContext().getColor(up ? R.color.up : R.color.down);

        linePath.reset();
        fillPath.reset();
        float pad = Ui.dp(getContext(), 2);

        for (int i = 0; i < data.length; i++) {
            // Spreads points evenly from 0 to W: five points on a 400 px view land at 0, 100, 200,
            // 300, 400.
            float x = i * (W / (float) (data.length - 1));
            // The minimum maps to H - pad and the maximum to pad, so the stroke stays inside the
            // view vertically.
            float y = (float) (H - pad - ((data[i] - min) / range) * (H - 2 * pad));
            // The fill starts at the bottom-left corner, follows the line, then closes through the
            // bottom-right corner.
            if (i == 0) { linePath.moveTo(x, y); fillPath.moveTo(x, H); }
            else { linePath.lineTo(x, y); }
            fillPath.lineTo(x, y);
        }
        fillPath.lineTo(W, H);
        fillPath.close();

        // Gradient + Line Draw
        fill.setShader(new LinearGradient(0, 0, 0, H, (color & 0x00FFFFFF) | 0x59000000,
                color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawPath(fillPath, fill);
        line.setColor(color);
        canvas.drawPath(linePath, line);
    }
}
