package co.dalvevel.ekyc.api

import android.content.Context
import android.content.Intent
import co.dalvevel.ekyc.ui.splash.SplashActivity

/** The host app's way into the identity check. */
class KycSdk private constructor(val appId: String) {

    /** The Intent that opens the module at its splash, carrying the customer's national code and mobile. */
    fun startIntent(context: Context, nationalCode: String, mobile: String): Intent =
        Intent(context, SplashActivity::class.java)
            .putExtra("ExtraNationalCode", nationalCode)
            .putExtra("ExtraMobile", mobile)

    /**
     * Every call makes a new instance; nothing is cached.
     */
    companion object {
        // Lets Java call KycSdk.instance(...) without Companion.
        @JvmStatic
        fun instance(appId: String) = KycSdk(appId)
    }
}
