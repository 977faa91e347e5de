// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for this project.
// Holds its data and draws each data set as a polyline (or smooth curve) with optional circles,
// fill and values, plus the axis labels and the description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws every data set scaled into one range shared by all sets, with axis labels and the
 * description; setData, notifyDataSetChanged and animateX only invalidate, so each draw reads the
 * data afresh. Unlike MPAndroidChart, it draws no grid lines, legend or highlight and handles no
 * touch.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private LineData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** No animation: the chart is simply redrawn. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * dp);
        if (data == null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF7BD33);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        // Value range of all data sets.
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        if (!Float.isNaN(axisLeft.axisMinimum)) yMin = axisLeft.axisMinimum;
        float step = Math.max((yMax - yMin) / 5, 1e-6f);
        if (axisLeft.granularity > 0) step = (float) Math.ceil(step / axisLeft.granularity) * axisLeft.granularity;
        yMax = Math.max(yMin + step, yMin + (float) Math.ceil((yMax - yMin) / step) * step);

        // Margins are fixed at 40 dp beside an enabled y axis and 10 dp otherwise, whereas
        // MPAndroidChart measures its label widths to set the offsets.
        float left = axisLeft.enabled ? 40 * dp : 10 * dp;
        float right = getWidth() - (axisRight.enabled ? 40 * dp : 10 * dp);
        boolean xBottom = xAxis.position == XAxis.XAxisPosition.BOTTOM;
        float top = (xBottom ? 10 : 25) * dp;
        float bottom = getHeight() - (xBottom ? 25 : 10) * dp;
        float xRange = xMax > xMin ? xMax - xMin : 1;
        float yRange = yMax - yMin;

        // Axis labels.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        if (xAxis.enabled) {
            paint.setTextAlign(Paint.Align.CENTER);
            float xStep = Math.max(xAxis.granularity, xRange / 7);
            for (float x = xMin; x <= xMax + 1e-3f; x += xStep) {
                float px = left + (x - xMin) / xRange * (right - left);
                canvas.drawText(xAxis.label(x), px, xBottom ? getHeight() - 8 * dp : 15 * dp, paint);
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.enabled) continue;
            paint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (float y = yMin; y <= yMax + step / 2; y += step) {
                float py = bottom - (y - yMin) / yRange * (bottom - top);
                canvas.drawText(axis.label(y), axis == axisLeft ? left - 4 * dp : right + 4 * dp, py, paint);
            }
        }

        for (ILineDataSet iSet : data.getDataSets()) {
            LineDataSet set = (LineDataSet) iSet;
            int n = set.getEntryCount();
            if (n == 0) continue;
            float[] px = new float[n];
            float[] py = new float[n];
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                px[i] = left + (e.getX() - xMin) / xRange * (right - left);
                py[i] = bottom - (e.getY() - yMin) / yRange * (bottom - top);
                if (i == 0) {
                    path.moveTo(px[i], py[i]);
                } else if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Both control points sit at the midpoint x, so the curve ignores cubic
                    // intensity, which MPAndroidChart applies from neighbouring points (0.2 by
                    // default).
                    float mid = (px[i - 1] + px[i]) / 2;
                    path.cubicTo(mid, py[i - 1], mid, py[i], px[i], py[i]);
                } else {
                    path.lineTo(px[i], py[i]);
                }
            }
            if (set.drawFilled) {
                Path fill = new Path(path);
                fill.lineTo(px[n - 1], bottom);
                fill.lineTo(px[0], bottom);
                fill.close();
                if (set.fillDrawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    set.fillDrawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    set.fillDrawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    // Without a drawable the fill takes the line colour at alpha 0x55;
                    // MPAndroidChart uses a separate fill colour, which this stub does not offer,
                    // at the same default alpha of 85.
                    paint.setColor((set.color & 0x00FFFFFF) | 0x55000000);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.lineWidth * dp);
            paint.setColor(set.color);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(9 * dp);
            for (int i = 0; i < n; i++) {
                if (set.drawCircles) {
                    paint.setColor(set.circleColor);
                    canvas.drawCircle(px[i], py[i], set.circleRadius * dp, paint);
                }
                if (set.drawValues) {
                    float y = set.getEntryForIndex(i).getY();
                    paint.setColor(set.valueTextColor);
                    String text = set.valueFormatter != null ? set.valueFormatter.getFormattedValue(y) : String.valueOf(y);
                    canvas.drawText(text, px[i], py[i] - (set.circleRadius + 4) * dp, paint);
                }
            }
        }

        if (description.enabled && description.text != null) {
            paint.setColor(0xFF000000);
            paint.setTextSize(description.textSize * dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            float x = Float.isNaN(description.x) ? getWidth() - 10 * dp : description.x;
            float y = Float.isNaN(description.y) ? getHeight() - 10 * dp : description.y;
            canvas.drawText(description.text, x, y, paint);
        }
    }
}
