/*
 * Holds a mutable index and watchId pair as one serializable query.
 */
package app.dto

data class MarketPriorityQuery(
    var index: Int,
    var watchId: Int
) : java.io.Serializable
