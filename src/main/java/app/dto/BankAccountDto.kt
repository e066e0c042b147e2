/*
 * Holds a bank account's fields as an immutable Serializable value, with a default for every
 * property, and adds two computed display values. The branch text joins the branch title and code
 * with placeholders for blanks. The icon property turns the numeric bankCode into a drawable
 * resource id.
 */
package app.dto

import com.cylaren.asatrader.R
import java.io.Serializable

data class BankAccountDto (
    val title: String = "",
    val accountNumber: String = "",
    val bankBranchCode: String = "",
    val bankBranchTitle: String = "",
    val statusTitle: String = "",
    val sheba: String? = null,
    val bankAccountTypeTitle: String = "",
    val bankTitle: String = "",
    val bankOfficialCode: String = "",
    val bankAccountCode: Long = 0,
    val bankAccountTypeCode: Int = 0,
    val status: Int = 0,
    val bankCode: Int = 0,
    val isDefault: Boolean = false,
    val isValid: Boolean = false,
    val isActive: Boolean = false,
    val isSpecial: Boolean = false
) : Serializable {
    /**
     * A blank or whitespace-only part becomes "--", so title "" and code "123" give "--/123", and
     * both blank give "--/--".
     */
    val bankBranchDisplay get() = "${bankBranchTitle.takeIf { it.isNotBlank() } ?: "--"}/${bankBranchCode.takeIf { it.isNotBlank() } ?: "--"}"

    /**
     * Recomputed on each read. Any code not listed, including the default 0, falls through to
     * icon_others.
     */
    val bankIconRes get() = with(bankCode) {
        when (this) {
            1 -> R.drawable.icon_enb
            2 -> R.drawable.icon_sanatmadan
            3 -> R.drawable.icon_parsian
            4 -> R.drawable.icon_pasargad
            5 -> R.drawable.icon_postbank
            6 -> R.drawable.icon_tejarat
            7 -> R.drawable.icon_toseesaderat
            8 -> R.drawable.icon_toseetaavon
            10 -> R.drawable.icon_iranzamin
            11 -> R.drawable.icon_ayandeh
            12 -> R.drawable.icon_refah
            13 -> R.drawable.icon_saman
            14 -> R.drawable.icon_sepah
            15 -> R.drawable.icon_sarmaye
            16 -> R.drawable.icon_sina
            17 -> R.drawable.icon_saderat
            20 -> R.drawable.icon_karafarin
            21 -> R.drawable.icon_keshavarzi
            22 -> R.drawable.icon_maskan
            23 -> R.drawable.icon_mellat
            24 -> R.drawable.icon_melli
            // Two distinct codes share one icon here.
            25, 57 -> R.drawable.icon_mehriran
            // Branch order does not matter because every constant is distinct, so 53 can sit out
            // of numeric sequence.
            53 -> R.drawable.icon_mehreghtesad
            26 -> R.drawable.icon_day
            27 -> R.drawable.icon_shahr
            28 -> R.drawable.icon_gardeshgari
            38 -> R.drawable.icon_refahkaregaran
            43 -> R.drawable.icon_khavarmiyaneh
            44 -> R.drawable.icon_resalat
            55 -> R.drawable.icon_markazi
            else -> R.drawable.icon_others
        }
    }
}
