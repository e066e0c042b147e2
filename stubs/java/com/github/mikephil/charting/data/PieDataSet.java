// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The slices of a pie with their colours, one colour a slice (repeated when there are fewer). */
public class PieDataSet extends DataSet<PieEntry> {
    private List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<PieEntry> entries, String label) { super(entries, label); }
    public void setColors(List<Integer> colors) { this.colors = new ArrayList<>(colors); }
    public List<Integer> getColors() { return colors; }
    public int getColor(int index) { return colors.isEmpty() ? getColor() : colors.get(index % colors.size()); }
}
