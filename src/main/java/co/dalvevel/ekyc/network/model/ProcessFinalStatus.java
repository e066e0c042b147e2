/*
 * Final status values a process can end with.
 */
package co.dalvevel.ekyc.network.model;

public enum ProcessFinalStatus {
    TERMINATED,
    ACCEPT,
    REJECT,
    SYNCED
}
