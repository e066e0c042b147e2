/*
 * Status taken from the status call; ERROR marks an unsuccessful response.
 */
package app.twofactor

enum class TwoFactorState {
    ENABLED, DISABLED, ERROR
}
