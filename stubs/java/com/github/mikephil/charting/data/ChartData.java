// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which the registry does not serve:
// only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The data sets of one chart. */
public abstract class ChartData<T> {
    protected final List<T> dataSets;

    public ChartData(List<? extends T> sets) { dataSets = new ArrayList<T>(sets); }
    public List<T> getDataSets() { return dataSets; }

    /** Every data set as its entries. */
    public abstract List<? extends DataSet<?>> getSets();
}
