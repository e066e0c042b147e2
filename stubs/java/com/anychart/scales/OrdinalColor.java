// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.scales;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Colours by value ranges written as "{ less: 0 }", "{ from: 1, to: 2000 }", "{ greater: 8000 }". */
public class OrdinalColor {
    private String[] ranges = new String[0];
    private String[] colors = new String[0];

    public void ranges(String[] ranges) { this.ranges = ranges; }
    public void colors(String[] colors) { this.colors = colors; }

    private static Double number(String range, String key) {
        Matcher m = Pattern.compile(key + "\\s*:\\s*(-?[0-9.]+)").matcher(range);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /** The colour of the first range holding the value, or null. */
    public String colorOf(double value) {
        for (int i = 0; i < ranges.length && i < colors.length; i++) {
            Double less = number(ranges[i], "less"), greater = number(ranges[i], "greater");
            Double from = number(ranges[i], "from"), to = number(ranges[i], "to");
            boolean in = (less == null || value < less) && (greater == null || value > greater)
                && (from == null || value >= from) && (to == null || value <= to);
            if (in) return colors[i];
        }
        return null;
    }
}
