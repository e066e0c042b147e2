/*
 * Outcome of a single process step, either failed or succeeded.
 */
package co.dalvevel.ekyc.network.model;

public enum ProcessStepStatus {
    FAILED,
    SUCCEED
}
