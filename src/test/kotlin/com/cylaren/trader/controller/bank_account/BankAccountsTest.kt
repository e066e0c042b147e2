/*
 * Tests the bank accounts pages with the money test server: the list of accounts, and a new
 * account added through AddBankAccountsPage. form fills in every field: it waits for the captcha,
 * picks a bank and a city through their search pages, chooses an account type and types the
 * account and sheba numbers. The tests then send it with either the right or a wrong captcha
 * answer. Picker pages are started by the form and driven by hand, and their results are handed
 * back with receiveResult.
 */
package com.cylaren.trader.controller.bank_account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.context.ViewIds
import com.cylaren.trader.controller.fund.MoneyTesting
import com.cylaren.trader.controller.fund.MoneyTesting.follow
import com.cylaren.trader.controller.fund.MoneyTesting.loaded
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.texts
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.waitFor

/** The customer's bank accounts: the list, and a new account added with the bank and city pickers, a captcha and the sheba inquiry. */
@RunWith(AppTestRunner::class)
class BankAccountsTest {
    @Before
    fun signIn() {
        MoneyTesting.signIn()
        // Keeps only the accounts with an id of 1 or less, so each test starts with the one
        // account the assertions expect.
        money.accounts.removeIf { it.id > 1 }
    }

    /** Opens a picker the form started, types [query] into its search, taps the first result and hands the result back. */
    private fun pickFrom(form: Activity, type: Class<out Activity>, query: String, shows: String) {
        // The picker the form just started, built from its intent.
        val intent = shadowOf(form).nextStartedActivity
        val picker = follow(intent, type)
        picker.findViewById<EditText>(com.cylaren.asatrader.R.id.searchEditText).setText(query)
        val list = picker.findViewById<ListView>(ViewIds.listView)
        // Advances the looper 100 ms on each check, so the search can run, and waits for exactly
        // one result.
        waitFor("results of $query") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); loaded(list).size == 1 }
        // Uses the first adapter item that is not a plain string, and builds its row view
        // directly.
        val row = list.adapter.getView((0 until list.adapter.count).first { list.adapter.getItem(it) !is String }, null, list)
        assertTrue(texts(row), texts(row).contains(shows))
        row.performClick()
        // Hands the picker's result back to the form, as onActivityResult would.
        shadowOf(form).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Walks the view tree and collects every RecyclerView, because the accounts list is searched
     * from the window's decor view.
     */
    private fun recyclers(v: View): List<RecyclerView> = (if (v is RecyclerView) listOf(v) else listOf()) +
        (if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { recyclers(v.getChildAt(it)) } else listOf())

    private fun form(): AddBankAccountsPage {
        val form = start(AddBankAccountsPage::class.java)
        // The form is ready once the server has issued a captcha and the captcha view is visible.
        waitFor("the captcha") { money.captcha != null && form.findViewById<View>(ViewIds.captchaView).visibility == View.VISIBLE }
        form.findViewById<View>(ViewIds.bankNameValue).performClick()
        pickFrom(form, SearchBanksPage::class.java, "پاسارگاد", "بانک پاسارگاد")
        form.findViewById<View>(ViewIds.branchCityValue).performClick()
        // The city row must contain the expected text, not only the name that was searched for.
        pickFrom(form, SearchCitiesPage::class.java, "کاشان", "اصفهان")
        form.findViewById<View>(ViewIds.accountTypeView).performClick()
        // Chooses an item in the account-type picker; the added account is then expected to have
        // typeCode 2.
        pick(1)
        form.findViewById<EditText>(ViewIds.accountNumberEditText).setText("2002003004")
        // The sheba is typed without a prefix; the stored account has "IR" in front of these
        // digits.
        form.findViewById<EditText>(ViewIds.shebaNumberEditText).setText("570570000000002002003004")
        return form
    }

    @Test
    fun listShowsTheCustomersAccounts() {
        val page = start(UserBankAccountsPage::class.java)
        var list: RecyclerView? = null
        waitFor("the accounts") {
            list = recyclers(page.window.decorView).firstOrNull { it.id == ViewIds.bankAccountsRecyclerView && it.adapter?.itemCount == 1 }
            list != null
        }
        // Creates and binds the view holder for position 0 directly, rather than relying on the
        // list's layout.
        val holder = list!!.adapter!!.createViewHolder(list!!, 0).also { list!!.adapter!!.bindViewHolder(it, 0) }
        assertTrue(texts(holder.itemView), texts(holder.itemView).contains(money.accounts.first().sheba))
    }

    @Test
    fun newAccountIsAddedWithTheCaptchaAndTheInquiry() {
        val form = form()
        // The captcha pair's second value is the answer the server expects.
        form.findViewById<EditText>(ViewIds.captchaCodeEditText).setText(money.captcha!!.second)
        form.findViewById<View>(ViewIds.addNewAccountTextView).performClick()
        // Waits until the confirmation dialog's description has text before tapping yes.
        waitFor("the confirmation") { AppTesting.dialog()?.findViewById<TextView>(ViewIds.descriptionTextView)?.text?.isNotEmpty() == true }
        AppTesting.dialog()!!.findViewById<View>(ViewIds.yesTextView).performClick()
        waitFor("the form closed") { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val added = money.accounts.last()
        // The new account is last in the server's list, with the prefixed sheba, the bank that was
        // picked and type code 2.
        assertEquals(listOf("IR570570000000002002003004", "بانک پاسارگاد", 2), listOf(added.sheba, added.bankTitle, added.typeCode))
    }

    @Test
    fun wrongCaptchaIsRefusedAndANewOneIsShown() {
        val form = form()
        val first = money.captcha!!
        // Prefixing "x" makes the answer wrong.
        form.findViewById<EditText>(ViewIds.captchaCodeEditText).setText("x" + first.second)
        form.findViewById<View>(ViewIds.addNewAccountTextView).performClick()
        // A refusal is shown as a new captcha that differs from the first, together with an
        // emptied code field.
        waitFor("the refusal and a new captcha") { money.captcha != null && money.captcha != first && form.findViewById<EditText>(ViewIds.captchaCodeEditText).text.isEmpty() }
        assertEquals("کد امنیتی اشتباه است", toast())
        // No account is added, so only the one kept before the test remains.
        assertEquals(1, money.accounts.size)
    }
}
