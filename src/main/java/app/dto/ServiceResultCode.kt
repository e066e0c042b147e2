/*
 * Lists service outcomes, each tied to the integer that ServiceResponseDto matches against.
 */
package app.dto

enum class ServiceResultCode(val value: Int) {
    DONE(0),
    UNKNOWN_EXCEPTION(1),
    TRUST_FAILED(2),
    HANDLED_BY_SERVER(255);
}
