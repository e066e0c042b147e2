/*
 * Holds one agreement record with its text, dates and agreement flag, and builds a display string
 * from the numeric agreement type and a separate type title. Equality and hashing cover the seven
 * constructor values but not agreementTypeTitle, so two records that differ only in that title
 * compare equal.
 */
package app.dto

import java.io.Serializable

class Agreement(
    val id: Int = 0,
    val title: String = "",
    val body: String = "",
    private val agreementType: Int = 0,
    val agreeDate: String? = null,
    val expireDate: String? = null,
    val isAgree: Boolean? = null,

    ) : Serializable {
    /**
     * The getter trims on every read, so a stored " A " reads as "A"; the default is empty.
     */
    var agreementTypeTitle: String = ""
        get() = field.trim()
        private set

    val description: String
        get() {
            // Codes 0, 1 and 2 map to fixed labels and any other code maps to an empty string, so
            // code 7 with title "X" gives " (X)" with a leading space.
            val typeTitle =
                when (agreementType) {
                    0 -> "معامله در بازار"
                    1 -> "معامله در نوع اوراق"
                    2 -> "معامله نماد"
                    else -> ""
                }
            return "$typeTitle ($agreementTypeTitle)"
        }

    override fun toString(): String {
        return "AgreementDTO(id=$id, title=$title, body=$body, agreementType=$agreementType, agreeDate=$agreeDate, expireDate=$expireDate, isAgree=$isAgree)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Agreement) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (agreementType != other.agreementType) return false
        if (agreeDate != other.agreeDate) return false
        if (expireDate != other.expireDate) return false
        if (isAgree != other.isAgree) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + agreementType
        result = 31 * result + (agreeDate?.hashCode() ?: 0)
        result = 31 * result + (expireDate?.hashCode() ?: 0)
        result = 31 * result + (isAgree?.hashCode() ?: 0)
        return result
    }
}
