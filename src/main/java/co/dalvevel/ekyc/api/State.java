/*
 * Outcomes a local inquiry can report, from errors and missing processes to operator decisions and
 * syncing.
 */
package co.dalvevel.ekyc.api;

public enum State {
    ERROR,
    ID_NOT_MATCHED,
    NO_PROCESS_FOUND,
    PROCESS_NOT_FINISHED,
    OPERATOR_TERMINATED,
    OPERATOR_ACCEPTED,
    OPERATOR_REJECTED,
    SYNCED,
    WAITING_FOR_MANUAL_INSPECTION
}
