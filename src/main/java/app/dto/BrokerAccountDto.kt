/*
 * Describes a broker bank account whose sheba value may be null.
 */
package app.dto

import java.io.Serializable

data class BrokerAccountDto(
    var bankAccountId : Int,
    var accountNumber : String,
    var bankAccountTitle : String,
    var sheba : String?
): Serializable
