/*
 * Pairs a security's id and name with a mutable priority value.
 */
package app.dto

import java.io.Serializable

data class ActiveSecurityDto(
    var priority: Int,
    var securityId: Int,
    var securityName: String
) : Serializable
