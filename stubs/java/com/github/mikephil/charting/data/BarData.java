// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = .85f;

    public BarData(List<? extends IBarDataSet> sets) { super(sets); }
    public float getBarWidth() { return barWidth; }
    public void setBarWidth(float width) { barWidth = width; }

    @Override public List<BarDataSet> getSets() {
        List<BarDataSet> list = new ArrayList<>();
        for (IBarDataSet set : dataSets) list.add((BarDataSet) set);
        return list;
    }
}
