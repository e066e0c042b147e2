/*
 * Holds a submit date plus reason and state codes, each with its title.
 */
package app.dto

import java.io.Serializable

data class RegisterRequestDto(
    var submitDate : String,
    var reason : Int,
    var reasonTitle : String,
    var state : Int,
    var stateTitle : String
):Serializable
