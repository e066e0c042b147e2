// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;
import java.util.ArrayList;
import java.util.List;

/** A list of entries with how they are drawn. */
public abstract class DataSet<T extends Entry> {
    protected final List<T> entries;
    private final String label;
    /**
     * Black here; MPAndroidChart data sets start with Color.rgb(140, 234, 255).
     */
    private int color = Color.BLACK;
    /**
     * Blue here; MPAndroidChart's default is Color.rgb(255, 187, 115).
     */
    private int highLightColor = Color.BLUE;
    private boolean drawValues = true, highlightEnabled = true;
    private Typeface valueTypeface;

    public DataSet(List<T> entries, String label) { this.entries = entries == null ? new ArrayList<T>() : entries; this.label = label; }
    public List<T> getEntries() { return entries; }
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getHighLightColor() { return highLightColor; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public Typeface getValueTypeface() { return valueTypeface; }
    public void setValueTypeface(Typeface typeface) { valueTypeface = typeface; }
}
