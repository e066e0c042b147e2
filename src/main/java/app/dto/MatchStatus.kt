/*
 * Three states for a match result: unknown, matched or not matched.
 */
package app.dto

enum class MatchStatus {
    UNKNOWN, MATCHED, NOT_MATCHED;
}
