package co.dalvevel.ekyc.ui.kyc

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import co.dalvevel.ekyc.R

/** Base of the KYC flow's screens: moves the flow to its next screen and tells the host of requests. */
abstract class KYCFragment(@LayoutRes layoutRes: Int) : Fragment(layoutRes) {

    /** The host's loading indicator follows the screens' requests. */
    interface NavigationListener {
        fun onContinue()
        fun onRetry()
        fun onCancel()
    }

    /**
     * Each screen gives its own controller, so navigateToNext works from any KYC screen.
     */
    abstract fun getNavController(): NavController

    /**
     * Does nothing unless a screen overrides it.
     */
    open fun clearViewCache() = Unit

    /** Each screen of nav_kyc has one "next" action. */
    fun navigateToNext(fragment: KYCFragment) = fragment.getNavController().navigate(R.id.action_next)

    /**
     * These do nothing when the host activity does not implement NavigationListener.
     */
    fun notifyContinue() = (activity as? NavigationListener)?.onContinue()
    fun notifyRetry() = (activity as? NavigationListener)?.onRetry()
    fun notifyCancel() = (activity as? NavigationListener)?.onCancel()
}
