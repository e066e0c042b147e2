/*
 * Wraps a list of security ids as one serializable query payload.
 */
package app.dto

import java.io.Serializable

data class SecurityIdListQuery(private val securityIds: List<Int>): Serializable
