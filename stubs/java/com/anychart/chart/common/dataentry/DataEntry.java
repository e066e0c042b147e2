// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.chart.common.dataentry;

import java.util.HashMap;
import java.util.Map;

/** One row of chart data: named fields. */
public class DataEntry {
    private final Map<String, Object> values = new HashMap<>();

    public void setValue(String key, String value) { values.put(key, value); }
    public void setValue(String key, Number value) { values.put(key, value); }
    public Object getValue(String key) { return values.get(key); }
}
