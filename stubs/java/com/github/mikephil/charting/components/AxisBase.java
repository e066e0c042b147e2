// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter valueFormatter;
    protected int labelCount = 6, gridColor = Color.GRAY;
    protected boolean forceLabels, drawGridLines = true, drawAxisLine = true;
    protected float granularity = 1f, labelRotationAngle;
    protected Float axisMinimum;

    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }
    public int getLabelCount() { return labelCount; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public Float getAxisMinimum() { return axisMinimum; }

    /** The label of a value: the formatter given, or the value itself. */
    public String format(float value) {
        // Without a formatter the value is rounded to a whole number, while MPAndroidChart's
        // default formatter keeps the decimals that the label spacing needs.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(Math.round(value));
    }
}
