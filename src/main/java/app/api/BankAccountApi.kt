/*
 * Retrofit client for the bank-account endpoints, all through the authorized service. Adding an
 * account can involve a captcha: needCaptcha says whether one is required, getCaptcha fetches it,
 * addOnlineBankAccountWithInquiry sends the form and returns the bank's inquiry answer, and
 * reprocessAddBankAccount asks again without a body. Most replies come in BankAccountResponseDto,
 * the types in ResultWrapped, and the last five lists come bare; each public method returns the
 * Response unchanged.
 */
package app.api

import app.dto.AccountTypeDto
import app.dto.BankAccountBlockDTO as BankAccountBlockDto
import app.dto.BankAccountDto
import app.dto.BankAccountInquiryDto
import app.dto.BankAccountResponseDto
import app.dto.BankDto
import app.dto.BrokerAccountDto
import app.dto.Captcha
import app.dto.City
import app.dto.CustomerAccountDto
import app.dto.OnlineBankAccountQuery
import app.network.ApiServiceFactory
import com.cylaren.trader.data.service.ResultWrapped
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The customer's bank accounts: adding one with the bank's inquiry, the lists, account types, blocked payments, the broker's accounts. */
class BankAccountApi {
    interface Api {
        @GET("bankAccount/captcha")
        suspend fun getCaptcha(): Response<BankAccountResponseDto<Captcha>>

        @GET("bankAccount/needCaptcha")
        suspend fun needCaptcha(): Response<BankAccountResponseDto<Boolean>>

        @POST("bankAccount/addOnlineWithInquiry")
        suspend fun addOnlineBankAccountWithInquiry(@Body query: OnlineBankAccountQuery): Response<BankAccountResponseDto<BankAccountInquiryDto>>

        @GET("bankAccount/customer")
        suspend fun getCustomerBankAccounts(): Response<BankAccountResponseDto<ArrayList<BankAccountDto>>>

        @GET("bankAccount/unassigned")
        suspend fun getUnassignedBankAccounts(): Response<BankAccountResponseDto<ArrayList<BankAccountDto>>>

        /**
         * A POST with no body or parameters; it returns the same inquiry answer as the add call,
         * whose isNeedProcess tells whether the broker must still process the account.
         */
        @POST("bankAccount/reprocess")
        suspend fun reprocessAddBankAccount(): Response<BankAccountResponseDto<BankAccountInquiryDto>>

        /**
         * Wrapped in ResultWrapped instead of BankAccountResponseDto, so callers unwrap this reply
         * differently from the other bank-account calls.
         */
        @GET("bankAccount/types")
        suspend fun bankAccountTypes(): Response<ResultWrapped<ArrayList<AccountTypeDto>>>

        @GET("bankAccount/blockedPayments")
        suspend fun blockedPayments(): Response<ArrayList<BankAccountBlockDto>>

        /**
         * The search text goes in the query parameter; the bank and city searches use the same
         * parameter name.
         */
        @GET("bankAccount/brokerAccounts")
        suspend fun brokerAccounts(@Query("query") query: String): Response<List<BrokerAccountDto>>

        @GET("bankAccount/customerAccounts")
        suspend fun customerBankAccounts(): Response<List<CustomerAccountDto>>

        @GET("bankAccount/banks")
        suspend fun searchBanks(@Query("query") query: String): Response<ArrayList<BankDto>>

        @GET("bankAccount/cities")
        suspend fun searchCities(@Query("query") query: String): Response<ArrayList<City>>
    }

    /**
     * One authorized Api proxy per BankAccountApi instance, shared by all the wrappers below.
     */
    private val api = ApiServiceFactory.createAuthorizedService(Api::class.java)

    suspend fun getCaptcha() = api.getCaptcha()
    suspend fun needCaptcha() = api.needCaptcha()
    suspend fun addOnlineBankAccountWithInquiry(query: OnlineBankAccountQuery) = api.addOnlineBankAccountWithInquiry(query)
    suspend fun getCustomerBankAccounts() = api.getCustomerBankAccounts()
    suspend fun getUnassignedBankAccounts() = api.getUnassignedBankAccounts()
    suspend fun reprocessAddBankAccount() = api.reprocessAddBankAccount()
    suspend fun bankAccountTypes() = api.bankAccountTypes()
    suspend fun blockedPayments() = api.blockedPayments()
    suspend fun brokerAccounts(query: String) = api.brokerAccounts(query)
    suspend fun customerBankAccounts() = api.customerBankAccounts()
    suspend fun searchBanks(query: String) = api.searchBanks(query)
    suspend fun searchCities(query: String) = api.searchCities(query)
}
