/*
 * Shows one page of an intro flow whose layout the caller picks through the "layoutId" argument.
 * Only on the links layout does it give the buttons click actions. Seven buttons each pass a fixed
 * web address to Browser.openUrl with the fragment's context. The login button instead starts
 * LoginPage and closes the hosting activity. No handler reads the view it receives.
 */
package com.cylaren.trader.controller.intro.fragment

import android.os.Bundle
import android.view.View
import co.belnetro.helper.ui.fragment.BaseFragment
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.user.LoginPage
import kotlinx.android.synthetic.main.fragment_intro_links.view.*
import app.media.Browser

class IntroFragment : BaseFragment() {
    /**
     * requireArguments throws if the fragment was created without arguments, and getInt gives 0
     * when "layoutId" is missing. So the caller must supply that key.
     */
    override fun getLayoutId(): Int = requireArguments().getInt("layoutId")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views from fragment_intro_links are looked up only here. Another layout would not hold
        // getCodeButton and the other buttons, so its pages get no listeners.
        if (getLayoutId() == R.layout.fragment_intro_links) {
            view.getCodeButton.setOnClickListener { openCodeLink(it) }
            view.clubButton.setOnClickListener { openClubLink(it) }
            view.checkbookButton.setOnClickListener { openCheckbookLink(it) }
            view.courseButton.setOnClickListener { openCourseLink(it) }
            view.tradingSystemsButton.setOnClickListener { openTradingSystemsLink(it) }
            view.inspectButton.setOnClickListener { openInspectLink(it) }
            view.registerButton.setOnClickListener { openRegisterLink(it) }
            view.loginButton.setOnClickListener { openLoginPage(it) }
        }
    }

    fun openCodeLink(view: View) {
        // requireContext throws when the fragment is detached. Clicks arrive only while its view
        // is shown, so a context exists at that point.
        Browser.openUrl(requireContext(), "https://exchange.example/login/?utm_source=asatrader&utm_medium=cta&utm_content=android&utm_term=991223&utm_campaign=jazb-ex")
    }

    fun openClubLink(view: View) {
        Browser.openUrl(requireContext(), "https://club.example/blog/%D8%AE%D8%AF%D9%85%D8%A7%D8%AA-%D8%A8%D9%87-%D9%85%D8%B4%D8%AA%D8%B1%DB%8C%D8%A7%D9%86-%DA%A9%D8%A7%D8%B1%DA%AF%D8%B2%D8%A7%D8%B1%DB%8C-%D8%A2%DA%AF%D8%A7%D9%87/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=asatrader")
    }

    fun openCheckbookLink(view: View) {
        Browser.openUrl(requireContext(), "https://club.example/blog/%D9%81%DB%8C%D9%84%D9%85-%D8%A2%D9%85%D9%88%D8%B2%D8%B4-%D8%A8%D9%88%D8%B1%D8%B3/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=asatrader")
    }

    fun openCourseLink(view: View) {
        Browser.openUrl(requireContext(), "https://club.example/blog/education/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=asatrader")
    }

    fun openTradingSystemsLink(view: View) {
        Browser.openUrl(requireContext(), "https://online.example/Auth/Login?ReturnUrl=%2f%3futm_source%3dlogin%26utm_medium%3dapp%26utm_content%3dintro%26utm_campaign%3dasatrader&utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=asatrader#/aap/login")
    }

    fun openInspectLink(view: View) {
        Browser.openUrl(requireContext(), "https://screen.example/?utm_source=login&utm_medium=app&utm_content=intro&utm_campaign=asatrader")
    }

    fun openRegisterLink(view: View) {
        Browser.openUrl(requireContext(), "https://exchange.example/login/?utm_source=asatrader&utm_medium=cta&utm_content=android&utm_term=991223&utm_campaign=jazb-ex")
    }

    fun openLoginPage(view: View) {
        // The Bundle is empty, so createIntent passes no extras to LoginPage.
        val data = Bundle()
        val flags = emptyList<Int>()
        val intent = requireContext().createIntent(LoginPage::class.java, data)
        // Each Int in flags is added to the intent's flags. With an empty list, the intent keeps
        // the flags createIntent gave it.
        for (flag in flags) {
            intent.addFlags(flag)
        }
        startActivity(intent)
        // Finishing the host after startActivity removes it from the back stack, so Back from
        // LoginPage does not return to the intro. If the fragment is detached, activity is null
        // and nothing is finished.
        activity?.finish()
    }
}
