/*
 * Callback for inquiry results: local inquiries report a State, Sejam inquiries report a message.
 */
package co.dalvevel.ekyc.api;

public interface APIListener {
    void onLocalInquiry(State state);

    void onSejamInquiry(String message);
}
