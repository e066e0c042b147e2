// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.chart.common.dataentry;

/** A node of a tree: its id, the id of its parent (null for the root) and its value. */
public class TreeDataEntry extends DataEntry {
    public TreeDataEntry(String id, String parent) {
        setValue("id", id);
        setValue("parent", parent);
    }

    public TreeDataEntry(String id, String parent, Number value) {
        this(id, parent);
        setValue("value", value);
    }
}
