/*
 * Two genders, each carrying a fixed title string for display.
 */
package co.dalvevel.ekyc.network.model;

public enum Gender {
    MALE("\u0622\u0642\u0627\u06cc"),
    FEMALE("\u062e\u0627\u0646\u0648\u0645");

    private final String title;

    Gender(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }
}
