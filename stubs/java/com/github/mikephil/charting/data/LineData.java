// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineData extends ChartData<ILineDataSet> {
    public LineData(List<? extends ILineDataSet> sets) { super(sets); }
    public LineData(ILineDataSet set) { super(Collections.singletonList(set)); }

    @Override public List<LineDataSet> getSets() {
        List<LineDataSet> list = new ArrayList<>();
        for (ILineDataSet set : dataSets) list.add((LineDataSet) set);
        return list;
    }
}
