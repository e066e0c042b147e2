/*
 * Serializable sector with an integer id and a name.
 */
package app.order3

import java.io.Serializable

data class Sector(
        var id: Int = 0,
        var name: String = ""
) : Serializable
