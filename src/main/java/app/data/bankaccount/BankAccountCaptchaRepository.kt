/*
 * Wraps two captcha calls on a new BankAccountApi in TimedStreamFlow streams, and withDataMapper
 * turns each response into a BankAccountItem success or failure, or into a Boolean.
 */
package app.data.bankaccount

import app.api.BankAccountApi
import app.data.repository.TimedStreamFlow
import app.network.FailureResult

class BankAccountCaptchaRepository {

    fun getCaptcha() = TimedStreamFlow<_, BankAccountItem> {
        BankAccountApi().getCaptcha()
    }.withDataMapper {
        if (it.isSuccess)
            BankAccountItem.Success(it.result)
        else
            BankAccountItem.Failure(it.errorMessage)
    }.collect()

    fun needCaptcha() = TimedStreamFlow<_, Boolean> {
        BankAccountApi().needCaptcha()
    }.withDataMapper {
        // A failed check maps to false, so an error looks the same as a captcha not being needed.
        if (it.isSuccess)
            it.result
        else
            false
    }.collect()
}
