/*
 * Draws several numeric series as colored lines on one shared vertical scale that always includes
 * zero. A dashed line marks zero, and the top and bottom of the range are labelled as signed
 * percentages. set() swaps in new data and requests a redraw.
 */
package com.briviro.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

/** A line chart for several series over one shared y axis. */
public class MultiLineView extends View {
  private double[][] series = new double[0][];
  /**
   * Series k is drawn in col[k % 3], so a fourth series reuses the first color.
   */
  private final int[] col = {0xFFD7193A, 0xFF2563EB, 0xFF16A34A};
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint zero = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);

  public MultiLineView(Context c) {
    super(c);
    line.setStyle(Paint.Style.STROKE);
    line.setStrokeWidth(Ui.dp(c, 2.2f));
    line.setStrokeJoin(Paint.Join.ROUND);
    zero.setStyle(Paint.Style.STROKE);
    zero.setPathEffect(new DashPathEffect(new float[] {12, 14}, 0));
    txt.setTextSize(Ui.dp(c, 11));
  }

  void set(double[][] s) {
    series = s;
    invalidate();
  }

  /**
   * Same rule onDraw uses, so a caller can match a series to its line color.
   */
  int color(int i) {
    return col[i % col.length];
  }

  @Override
  protected void onMeasure(int w, int h) {
    // Takes whatever width is offered and always asks for 240dp of height.
    setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(getContext(), 240));
  }

  @Override
  protected void onDraw(Canvas cv) {
    // One scale covers every series.
    double lo = 0, hi = 0;
    // lo and hi start at 0, so the range always spans zero. Example: values 2 to 5 give lo 0 and
    // hi 5, and the zero line sits on the bottom padding.
    for (double[] s : series) if (s != null) for (double v : s) {
      lo = Math.min(lo, v);
      hi = Math.max(hi, v);
    }
    // All-zero or empty data gives a span of 0; using 1 avoids dividing by zero.
    double span = hi - lo == 0 ? 1 : hi - lo;
    int W = getWidth(), H = getHeight();
    float padT = Ui.dp(getContext(), 16), padB = Ui.dp(getContext(), 16);
    zero.setColor(Ui.line(getContext()));
    float y0 = (float) (padT + (1 - (0 - lo) / span) * (H - padT - padB));
    cv.drawLine(0, y0, W, y0, zero);

    for (int k = 0; k < series.length; k++) {
      double[] s = series[k];
      // A line needs two points, so null and shorter series are skipped.
      if (s == null || s.length < 2) continue;
      Path p = new Path();
      for (int i = 0; i < s.length; i++) {
        // Spreads the points so the first sits at x 0 and the last at the full width.
        float x = i * (W / (float) (s.length - 1));
        float y = (float) (padT + (1 - (s[i] - lo) / span) * (H - padT - padB));
        if (i == 0) p.moveTo(x, y);
        else p.lineTo(x, y);
      }
      line.setColor(col[k % col.length]);
      cv.drawPath(p, line);
    }
    // The value range, top and bottom.
    txt.setColor(Ui.muted(getContext()));
    // Example: hi 2.5 is labelled "+2.5%" and lo 0 is labelled "+0.0%".
    cv.drawText(String.format(Locale.US, "%+.1f%%", hi), 4, padT - 3, txt);
    cv.drawText(String.format(Locale.US, "%+.1f%%", lo), 4, H - 2, txt);
  }
}
