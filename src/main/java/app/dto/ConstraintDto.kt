/*
 * Holds withdrawal amount limits, a start and end time, today's date, the payable balance and two
 * account lists.
 */
package app.dto

import java.util.ArrayList

/**
 * Both list fields are typed as java.util.ArrayList, so callers must pass that class rather than
 * any List.
 */
data class ConstraintDto(val minWithdrawalAmount: Long,
                         val maxWithdrawalAmount: Long,
                         val startTime: String,
                         val endTime: String,
                         val todayDate: String,
                         val payableBalance: Long,
                         val payableAssignedBanks: ArrayList<AssignedBank>,
                         val customerBankAccounts: ArrayList<CustomerAccountDto>) {

}
