/*
 * Serializable record of one stock transaction with share counts, price, cost, value and gain
 * figures. Two private integer codes are exposed only through computed title properties. No
 * equality methods are overridden, so comparisons use identity.
 */
package app.dto

import java.io.Serializable

class StockTransaction(
    private val assetTransactionType: Int = 0,
    private val channelType: Int = 0,
    val transactionDate: String = "",
    val salableNumberOfShare: Long = 0,
    val nonSalableNumberOfShare: Long = 0,
    val numberOfSharesTotal: Long = 0,
    val price: Double = 0.0,
    val cost: Double = 0.0,
    val transactionValue: Double = 0.0,
    val averageBuyPriceByCommision: Double = 0.0,
    val gain: Double = 0.0,
    val cashGain: Double = 0.0,
) : Serializable {
    /**
     * Recomputed on each read from channelType: codes 1, 3, 4 and 6 map to fixed Persian labels,
     * and any other code, including the default 0, yields an empty string.
     */
    val channelTypeTitle:String get() = when(channelType){
        1-> "معاملات"
        6-> "رویدادهای نماد"
        3-> "اعلام مشتری"
        4-> "سپرده گذاری"
        else -> ""
    }

    /**
     * Maps assetTransactionType codes 0 through 22 to fixed Persian labels, so the default 0 does
     * get a title here. Any code outside that range shows as an empty string.
     */
    val assetTransactionTypeTitle: String get() = when(assetTransactionType){
        0-> "مانده از قبل"
        1-> "خرید"
        2-> "فروش"
        3-> "تعدیل ناشی از افزایش سرمایه - آورده نقدی"
        4-> "تعدیل ناشی از افزایش سرمایه - سهم جایزه"
        5-> "تعدیل ناشی از افزایش سرمایه - آورده نقدی و سهم جایزه"
        6-> "سود نقدی"
        7-> "تخصیص حق تقدم"
        8-> "خرید سپرده گذاری"
        9-> "تغییر ناظر به کارگزاری"
        10-> "تغییر ناظر از کارگزاری"
        11-> "تغییر ناظر"
        12-> "انقضا نماد"
        13-> "قابل فروش شدن"
        14-> "انقضا به دلیل تغییر بازار"
        15-> "انتقال به دلیل تغییر بازار"
        16-> "فروش حق تقدم استفاده نشده"
        17-> "تبدیل حق تقدم به سهم"
        18-> "شروع پذیره نویسی"
        19-> "پایان پذیره نویسی"
        20-> "خرید حق تقدم استفاده نشده"
        21-> "سود اوراق مشارکت"
        22-> "تبدیل حق تقدم استفاده شده به سهم"
        else -> ""
    }

}
