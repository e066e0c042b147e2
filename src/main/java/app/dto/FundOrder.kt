/*
 * Serializable fund order record with amounts, prices, units, receipt and license data, dates and
 * status; the private payment method is exposed only as a label.
 */
package app.dto

import android.content.Context
import com.cylaren.asatrader.R
import java.io.Serializable

class FundOrder(
    val asaOrderId: Long? = 0,
    private val paymentMethod: Int = 0,
    val amount: Long? = 0,
    val unitPrice: Long? = 0,
    val fundUnit: Long? = 0,
    val recieptNumber: String? = "",
    val licenseNumber: Long? = 0,
    val creationDate: String = "",
    val licenseDate: String = "",
    val orderStatus: String = ""

) : Serializable {
    /**
     * Code 1 gives the cash payment resource string and 2 the internet one; any other code,
     * including the default 0, gives an empty string.
     */
    fun describePaymentMethod(context: Context): String {
        return when (paymentMethod) {
            1 -> {
                context.getString(R.string.cash_payment)
            }
            2 -> {
                context.getString(R.string.internet_payment)
            }
            else -> ""
        }
    }


}
