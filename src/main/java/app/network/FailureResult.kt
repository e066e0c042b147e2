/*
 * Pairs a failure's body text with its integer code.
 */
package app.network

data class FailureResult(val body: String, val code: Int)
