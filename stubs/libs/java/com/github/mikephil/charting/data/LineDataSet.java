// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for this project.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Holds one set's entries and its drawing options as public fields that LineChart reads directly.
 */
public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    public final List<Entry> entries;
    public final String label;
    public int color = 0xFF8CEAFF;
    public int valueTextColor = 0xFF000000;
    public int circleColor = 0xFF8CEAFF;
    public float lineWidth = 2.5f;
    public float circleRadius = 8f;
    public boolean drawValues = true;
    public boolean drawCircles = true;
    public boolean drawIcons = true;
    public boolean drawFilled = false;
    public Drawable fillDrawable;
    public ValueFormatter valueFormatter;
    public Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /**
     * The width is kept as given, without the 0 to 10 limit that MPAndroidChart applies.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
