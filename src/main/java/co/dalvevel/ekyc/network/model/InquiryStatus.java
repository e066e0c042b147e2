/*
 * Status values an inquiry result can report.
 */
package co.dalvevel.ekyc.network.model;

public enum InquiryStatus {
    TERMINATED,
    ACCEPT,
    REJECT,
    SYNCED,
    WAITING_FOR_MANUAL_INSPECTION
}
