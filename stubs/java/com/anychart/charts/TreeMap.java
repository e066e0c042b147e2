// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.charts;

import com.anychart.chart.common.dataentry.DataEntry;
import com.anychart.core.ui.LabelsFactory;
import com.anychart.core.ui.Tooltip;
import com.anychart.enums.SelectionMode;
import com.anychart.enums.TreeFillingMethod;
import com.anychart.scales.OrdinalColor;
import java.util.ArrayList;
import java.util.List;

/** A tree map: its data (a table of nodes naming their parents) and how it is coloured and labelled. */
public class TreeMap {
    private final OrdinalColor colorScale = new OrdinalColor();
    private final LabelsFactory labels = new LabelsFactory(), headers = new LabelsFactory();
    private final Tooltip tooltip = new Tooltip();
    private List<DataEntry> data = new ArrayList<>();
    private Runnable listener;

    public OrdinalColor colorScale() { return colorScale; }
    /**
     * maxDepth is ignored, so every level is drawn, while AnyChart shows only maxDepth levels.
     */
    public void maxDepth(Number depth) {}
    public void selectionMode(SelectionMode mode) {}
    public LabelsFactory labels() { return labels; }
    public LabelsFactory headers() { return headers; }
    public Tooltip tooltip() { return tooltip; }

    public void data(List<? extends DataEntry> data, TreeFillingMethod method) {
        this.data = new ArrayList<>(data);
        if (listener != null) listener.run();
    }

    public List<DataEntry> getData() { return data; }
    public void setOnChange(Runnable listener) { this.listener = listener; }
    public void dispose() { listener = null; }
}
