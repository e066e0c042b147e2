/*
 * Shows an intro screen whose buttons open web pages in a browser or move to the login screen. The
 * layout id comes from the fragment arguments through getLayoutResId, and onViewCreated wires
 * click handlers only when that id matches the intro links layout. Each open method passes a fixed
 * URL to Browser.openUrl with the fragment's context. The login button instead starts LoginPage
 * and closes the host activity.
 */
package app.ui.intro

import android.os.Bundle
import android.view.View
import android.widget.Button
import views.ViewIds
import app.media.Browser
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.user.LoginPage
import fragment.BaseActionBarFragment

class IntroLinksFragment : BaseActionBarFragment() {


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached only when the arguments name fragment_intro_links. With any other
        // layout these ids may be absent, and findViewById would then return null, so
        // setOnClickListener would throw a NullPointerException.
        if (getLayoutResId() == R.layout.fragment_intro_links) {
            view.findViewById<Button>(ViewIds.getCodeButton).setOnClickListener {
                openExchangeLogin()
            }
            view.findViewById<Button>(ViewIds.clubButton).setOnClickListener {
                openClubBlog()
            }
            view.findViewById<Button>(ViewIds.checkbookButton).setOnClickListener {
                openCheckbookArticle()
            }
            view.findViewById<Button>(ViewIds.courseButton).setOnClickListener {
                openEducationBlog()
            }
            view.findViewById<Button>(ViewIds.tradingSystemsButton).setOnClickListener {
                openTradingSystemsLogin()
            }
            view.findViewById<Button>(ViewIds.inspectButton).setOnClickListener {
                openInspectSite()
            }
            view.findViewById<Button>(ViewIds.registerButton).setOnClickListener {
                openExchangeRegister()
            }
            view.findViewById<Button>(ViewIds.loginButton).setOnClickListener {
                openLoginPage()
            }
        }

    }

    private fun openClubBlog() {
        // requireContext throws IllegalStateException if the fragment is no longer attached when
        // the click arrives.
        Browser.openUrl(
                requireContext(),
                "https://club.example/blog/customer-services/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=traderapp"
        )
    }

    private fun openExchangeLogin() {
        Browser.openUrl(
            requireContext(),
            "https://ex.broker.example/login/?utm_source=traderapp&utm_medium=cta&utm_content=android&utm_term=991223&utm_campaign=jazb-ex"
        )
    }

    private fun openExchangeRegister() {
        Browser.openUrl(
            requireContext(),
            "https://ex.broker.example/login/?utm_source=traderapp&utm_medium=cta&utm_content=android&utm_term=991223&utm_campaign=jazb-ex"
        )
    }
    private fun openInspectSite() {
        Browser.openUrl(
            requireContext(),
            "https://inspect.example/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=traderapp"
        )
    }

    private fun openTradingSystemsLogin() {
        Browser.openUrl(
            requireContext(),
            "https://online.broker.example/Auth/Login?ReturnUrl=%2f%3futm_source%3dlogin%26utm_medium%3dapp%26utm_content%3dintro%26utm_campaign%3dtraderapp&utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=traderapp#/aap/login"
        )
    }

    private fun openEducationBlog() {
        Browser.openUrl(
            requireContext(),
            "https://club.example/blog/education/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=traderapp"
        )
    }

    private fun openCheckbookArticle() {
        Browser.openUrl(
            requireContext(),
            "https://club.example/blog/%D9%81%DB%8C%D9%84%D9%85-%D8%A2%D9%85%D9%88%D8%B2%D8%B4-%D8%A8%D9%88%D8%B1%D8%B3/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=traderapp"
        )
    }

    private fun openLoginPage() {
        val intent = requireContext().createIntent(LoginPage::class.java, Bundle())
        emptyList<Int>().forEach { flag -> intent.addFlags(flag) }
        startActivity(intent)
        // Finishing the host activity removes it from the back stack, so pressing back on the
        // login page does not return to this intro screen. activity is null only when the fragment
        // is detached, and then nothing is finished.
        activity?.finish()
    }

    /**
     * requireArguments throws IllegalStateException when no arguments were set. If the arguments
     * lack layoutId, getInt returns 0, which never equals R.layout.fragment_intro_links, so no
     * buttons get listeners.
     */
    override fun getLayoutResId(): Int = requireArguments().getInt("layoutId")
}
