// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.core.ui;

public class Background {
    private String fill;

    public Background fill(String color) { fill = color; return this; }
    public String getFill() { return fill; }
}
