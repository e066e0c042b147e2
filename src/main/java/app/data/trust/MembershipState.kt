package app.data.trust

import androidx.annotation.ColorRes
import com.cylaren.asatrader.R

/**
 * Order and names are used by when branches below; a new value makes getTitleRes fail to compile
 * until handled.
 */
enum class MembershipState{
    NOT_DETERMINED,
    USER_HAS_NOT_ACTIVE_CONTRACT,// دارای قرارداد‌ وفعال نیست
    USER_HAS_ACTIVE_STATE,  // دارای قرارداد معتبر و فعال
    USER_HAS_INACTIVE_STATE, //دارای قرارداد معتبر و در حال غیرفعالسازی
    USER_IS_WAITING_STATE;//دارای قرارداد معتبر و منتظرفعالسازی


    /**
     * Null for NOT_DETERMINED, so callers must handle a missing title.
     */
    fun getTitleRes(): Int?{
        return when (this){
            NOT_DETERMINED -> null
            USER_HAS_NOT_ACTIVE_CONTRACT-> R.string.is_not_member_title
            USER_HAS_ACTIVE_STATE -> R.string.is_active_member_title
            USER_HAS_INACTIVE_STATE -> R.string.is_deactive_member_title
            USER_IS_WAITING_STATE -> R.string.is_waiting_member_title
        }
    }

    @ColorRes
    fun getColorRes() : Int{
        // Not-member and waiting share the negative colour; the else branch covers only
        // USER_HAS_INACTIVE_STATE, so a new state would silently get yellow.
        return when (this){
            NOT_DETERMINED -> R.color.black
            USER_HAS_NOT_ACTIVE_CONTRACT,
            USER_IS_WAITING_STATE-> R.color.negativeColor
            USER_HAS_ACTIVE_STATE -> R.color.green_trust_active
            else -> R.color.yellow_rating_star
        }
    }

}
