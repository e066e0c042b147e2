package app.data.bankaccount

import app.dto.Captcha

/** The captcha of the bank-account form, or the server's message when none came. */
sealed class BankAccountItem {
    /**
     * result may be null, so a Success does not guarantee a captcha to show.
     */
    data class Success(val result: Captcha?) : BankAccountItem()
    data class Failure(val message: String) : BankAccountItem()
}
