// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.core.ui;

/** Tooltip settings: kept, not drawn. */
public class Tooltip {
    private String format = "", titleFormat = "";

    public Tooltip useHtml(Boolean enabled) { return this; }
    public Tooltip positionMode(String mode) { return this; }
    public Tooltip titleFormat(String format) { titleFormat = format; return this; }
    public Tooltip format(String format) { this.format = format; return this; }
    public String getFormat() { return format; }
}
