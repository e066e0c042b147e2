/*
 * Exposes bank-account API calls as TimedStreamFlow streams, each built on a fresh BankAccountApi
 * and mapped by withDataMapper into an InquiryResult or an account list. Adding with inquiry and
 * reprocessing both report Pending on success, unless the server marks the add as needing further
 * processing.
 */
package app.data.bankaccount

import app.api.BankAccountApi
import app.data.repository.TimedStreamFlow
import app.dto.BankAccountDto
import app.dto.OnlineBankAccountQuery
import app.network.FailureResult

class BankAccountRepository {

    fun addOnlineBankAccountWithInquiry(onlineBankAccountQuery: OnlineBankAccountQuery) =
        TimedStreamFlow<_, InquiryResult> {
            BankAccountApi().addOnlineBankAccountWithInquiry(onlineBankAccountQuery)
        }.withDataMapper {
            // A success with isNeedProcess set carries the server message as NeedProcess. A plain
            // success is Pending, and a failure becomes Error with the error message.
            if (it.isSuccess) {
                if (it.result.isNeedProcess) {
                    InquiryResult.NeedProcess(it.result.message)
                } else {
                    InquiryResult.Pending
                }
            } else {
                InquiryResult.Error(it.errorMessage)
            }
        }.collect()

    /**
     * Both list calls pass result through without checking isSuccess, unlike the other mappers
     * here.
     */
    fun getCustomerBankAccounts() = TimedStreamFlow<_, ArrayList<BankAccountDto>> {
        BankAccountApi().getCustomerBankAccounts()
    }.withDataMapper { it.result }.collect()

    fun getUnassignedBankAccounts() = TimedStreamFlow<_, ArrayList<BankAccountDto>> {
        BankAccountApi().getUnassignedBankAccounts()
    }.withDataMapper { it.result }.collect()

    /**
     * Reprocessing never yields NeedProcess: success only moves to Pending.
     */
    fun reprocessAddBankAccount() = TimedStreamFlow<_, InquiryResult> {
        BankAccountApi().reprocessAddBankAccount()
    }.withDataMapper {
        if (it.isSuccess) {
            InquiryResult.Pending
        } else {
            InquiryResult.Error(it.errorMessage)
        }
    }.collect()
}
