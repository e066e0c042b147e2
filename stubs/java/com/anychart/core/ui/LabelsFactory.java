// Stand-in for AnyChart-Android (com.anychart:AnyChart-Android), which the registry does not serve:
// only the members the app calls. The view draws the tree map itself (slice and dice) instead of
// running the JavaScript library in a WebView.
package com.anychart.core.ui;

/** Label settings; the view reads the colour and the font size. */
public class LabelsFactory {
    private String fontColor = "#ffffff";
    private double fontSize = 12;
    private String format = "{%name}";
    private final Background background = new Background();

    /**
     * useHtml and fontFamily are ignored here, while AnyChart applies both.
     */
    public LabelsFactory useHtml(Boolean enabled) { return this; }
    public LabelsFactory fontFamily(String family) { return this; }
    public LabelsFactory fontColor(String color) { fontColor = color; return this; }
    public LabelsFactory fontSize(Number size) { fontSize = size.doubleValue(); return this; }
    public LabelsFactory format(String format) { this.format = format; return this; }
    public Background background() { return background; }
    public String getFontColor() { return fontColor; }
    public double getFontSize() { return fontSize; }
    public String getFormat() { return format; }
}
