/*
 * Describes a user: identity and token strings, account amounts, a list of bank accounts and
 * flags, all serializable. getAccountList builds a display list with a broker entry first,
 * followed by the stored bank accounts. Equality, hash and toString cover every constructor field
 * except access.
 */
package app.dto

import android.content.res.Resources

import com.cylaren.asatrader.R

import java.io.Serializable
import java.util.ArrayList

class UserDto(
        var title: String? = null,
        var bourseCode: String? = null,
        var customerId: String = "",
        var token: String = "",
        var newApiToken: String = "",
        var twoFactorIdentifier: String = "",
        var account: UserAccountDto = UserAccountDto(),
        var bankAccountList: java.util.ArrayList<Account> = ArrayList(),
        val userIdentifier: String = "",
        val personType: Int = 0,
        val isForTest : Boolean = false,
        val isForeign: Boolean = false,
        val access: List<String> = listOf()
) : Serializable {

    /**
     * Returns a fresh list, so adding to it leaves bankAccountList untouched; with no bank
     * accounts it holds just the broker entry.
     */
    fun getAccountList(resources: Resources): ArrayList<Account> {
        val list = ArrayList<Account>()
        // The broker entry always sits at index 0, built with 0 as its first argument and a
        // localized label from resources.
        list.add(Account(0, resources.getString(R.string.account_to_the_broker)))
        for (a in bankAccountList)
            list.add(a)

        return list
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDto) return false

        if (title != other.title) return false
        if (bourseCode != other.bourseCode) return false
        if (customerId != other.customerId) return false
        if (token != other.token) return false
        if (newApiToken != other.newApiToken) return false
        if (twoFactorIdentifier != other.twoFactorIdentifier) return false
        // Relies on UserAccountDto's field-wise equality, and the next check relies on list
        // equality, which in turn uses each element's own equals.
        if (account != other.account) return false
        if (bankAccountList != other.bankAccountList) return false
        if (userIdentifier != other.userIdentifier) return false
        if (personType != other.personType) return false
        if (isForTest != other.isForTest) return false
        return isForeign == other.isForeign
    }

    override fun hashCode(): Int {
        var result = title?.hashCode() ?: 0
        result = 31 * result + (bourseCode?.hashCode() ?: 0)
        result = 31 * result + customerId.hashCode()
        result = 31 * result + token.hashCode()
        result = 31 * result + newApiToken.hashCode()
        result = 31 * result + twoFactorIdentifier.hashCode()
        result = 31 * result + account.hashCode()
        result = 31 * result + bankAccountList.hashCode()
        result = 31 * result + userIdentifier.hashCode()
        result = 31 * result + personType
        result = 31 * result + (if (isForTest) 1 else 0)
        result = 31 * result + (if (isForeign) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "UserDto(title=$title, bourseCode=$bourseCode, customerId=$customerId, token=$token, newApiToken=$newApiToken, twoFactorIdentifier=$twoFactorIdentifier, account=$account, bankAccountList=$bankAccountList, userIdentifier=$userIdentifier, personType=$personType, isForTest=$isForTest, isForeign=$isForeign)"
    }


}
