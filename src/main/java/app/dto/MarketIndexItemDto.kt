/*
 * Pairs a security's isin with its name; both fields are mutable and serializable.
 */
package app.dto

import java.io.Serializable

data class MarketIndexItemDto(
    var isin: String,
    var name: String
) : Serializable
