// Stand-in for the MPAndroidChart library (com.github.mikephil.charting), written for this project.
package com.github.mikephil.charting.components;

/**
 * Holds what LineChart draws as the description; setTextSize does not clamp to 6–24 as
 * MPAndroidChart does.
 */
public class Description {
    public boolean enabled = true;
    public String text = "Description Label";
    public float textSize = 8f;
    public float x = Float.NaN;
    public float y = Float.NaN;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
