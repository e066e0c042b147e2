/*
 * Mutable query for looking up a bank account by account number, sheba, branch and bank codes,
 * with optional captcha fields.
 */
package app.dto

import java.io.Serializable

/**
 * Every property has a default, so an empty instance can be built and filled field by field; the
 * codes start at zero.
 */
data class OnlineBankAccountQuery(var accountNumber: String = "",
                                  var bankBranchCode: String? = null,
                                  var bankBranchTitle: String? = null,
                                  var sheba: String = "",
                                  var bankOfficialCode: String = "",
                                  var captcha: String? = null,
                                  var captchaId: String? = null,
                                  var bankCode: Int = 0,
                                  var bankAccountTypeCode: Int = 0,
                                  var cityCode: Int? = null) : Serializable {

}
