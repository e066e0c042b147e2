/*
 * Tests the fund pages through MoneyTesting's signed-in state and the test server. It covers
 * FundIssuePage's registration code dialog, its timer, a rotation and a refused code, and an
 * online purchase through the bank link and the app's return link. It also covers a cash purchase
 * with its cropped receipt photo, a sale started from FundRequestsPage, and the fund turnover
 * page. otpDialog finds the code dialog only while it shows, and confirmSheet ticks the agreement
 * that a confirm sheet needs. Each test first resets the fund it uses on MoneyTesting.money, so
 * the page takes the path that test checks.
 */
package com.cylaren.trader.controller.fund

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.context.ViewIds
import app.media.PermissionHelper
import com.canhub.cropper.CropImage
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.fund.MoneyTesting.follow
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.rows
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.AppTesting.server
import testing.AppTesting.waitFor
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.URL
import java.time.Duration

/** Buying fund units (registration with the code sent, online payment or a cash receipt), the return from the bank, selling, the turnover. */
@RunWith(AppTestRunner::class)
class FundTradeTest {
    @Before
    fun signIn() = MoneyTesting.signIn()

    /**
     * Null until the fragment tagged otpDialog exists and its dialog is showing, so waitFor can
     * poll it.
     */
    private fun otpDialog(page: FundIssuePage) =
        (page.supportFragmentManager.findFragmentByTag("otpDialog") as DialogFragment?)?.dialog?.takeIf { it.isShowing }

    /** Confirms the bottom sheet of a purchase or a sale: confirm waits for the agreement ticked. */
    private fun confirmSheet() {
        val sheet = AppTesting.dialog()!!
        // Confirm starts disabled, and ticking the agreement is what enables it.
        assertFalse(sheet.findViewById<Button>(ViewIds.confirmButton).isEnabled)
        sheet.findViewById<CheckBox>(ViewIds.agreementCheckbox).isChecked = true
        sheet.findViewById<Button>(ViewIds.confirmButton).performClick()
    }

    @Test
    fun theRegistrationCodeCanBeSentAgainOnceItsTimeRunsOut() {
        // Unregistered with no units, so the issue page opens the code dialog.
        val fund = money.funds[0].apply { registered = false; units = 0 }
        val page = start(FundIssuePage::class.java, "typeId" to fund.id, "cashMode" to false)
        waitFor("the code dialog") { otpDialog(page) != null }
        val resend = otpDialog(page)!!.findViewById<TextView>(ViewIds.resendCodeTextView)
        assertFalse(resend.isEnabled)
        // The code holds for two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertTrue(resend.isEnabled)
    }

    @Test
    fun theCodeDialogOutlivesARotationAndTheRegistrationGoesOn() {
        val fund = money.funds[0].apply { registered = false; units = 0 }
        val intent = Intent(RuntimeEnvironment.getApplication(), FundIssuePage::class.java).putExtra("typeId", fund.id).putExtra("cashMode", false)
        val controller = Robolectric.buildActivity(FundIssuePage::class.java, intent).setup()
        waitFor("the code dialog") { otpDialog(controller.get()) != null }
        // Counts the codes sent so far, so a new one after recreate can be told apart.
        val sent = server.state.sentCodes.size
        controller.recreate()
        // The rebuilt page asks for a code again; the code sent last registers the customer.
        val page = controller.get()
        waitFor("a new code sent and its dialog") { server.state.sentCodes.size > sent && otpDialog(page) != null }
        // The dialog rebuilt with the page has no callbacks and has closed; only the new one shows.
        assertEquals(1, page.supportFragmentManager.fragments.count { it is app.trade.otp.OtpDialogFragment })
        otpDialog(page)!!.findViewById<EditText>(ViewIds.otpCodeEditText).setText(server.state.sentCodes.last())
        otpDialog(page)!!.findViewById<Button>(ViewIds.okButton).performClick()
        waitFor("the registration") { fund.registered }
    }

    @Test
    fun aCodeRefusedAfterTheDialogIsClosedIsStillTold() {
        val fund = money.funds[0].apply { registered = false; units = 0 }
        val page = start(FundIssuePage::class.java, "typeId" to fund.id, "cashMode" to false)
        waitFor("the code dialog") { otpDialog(page) != null }
        val dialog = otpDialog(page)!!
        // The last code reversed with a 9 added is one character longer than the code, so it
        // cannot match.
        dialog.findViewById<EditText>(ViewIds.otpCodeEditText).setText(server.state.sentCodes.last().reversed() + "9")
        dialog.findViewById<Button>(ViewIds.okButton).performClick()
        // Cancel follows OK at once, so the answer comes back with the dialog already closed.
        dialog.findViewById<Button>(ViewIds.cancelButton).performClick()
        waitFor("the refusal told") { MoneyTesting.toast() == "کد تایید درست نیست." }
        assertFalse(fund.registered)
    }

    @Test
    fun onlinePurchaseRegistersWithTheCodeSentPaysAtTheBankAndTheReturnLinkListsTheOrder() {
        val fund = money.funds[0].apply { registered = false; units = 0 }
        val page = start(FundIssuePage::class.java, "typeId" to fund.id, "cashMode" to false)
        waitFor("the code dialog and the form") { otpDialog(page) != null && page.findViewById<View>(ViewIds.investAmountEditText) != null }
        otpDialog(page)!!.findViewById<EditText>(ViewIds.otpCodeEditText).setText(server.state.sentCodes.last())
        otpDialog(page)!!.findViewById<Button>(ViewIds.okButton).performClick()
        // Registration must be done and the dialog gone before the amount is typed.
        waitFor("the registration") { fund.registered && otpDialog(page) == null }

        page.findViewById<EditText>(ViewIds.investAmountEditText).setText("2250000")
        // 2,250,000 typed shows an estimate of 200 units, the same 200 that fund.units holds at
        // the end.
        assertEquals("200 واحد", page.findViewById<TextView>(ViewIds.estimatedQuantityTextView).text.toString())
        page.findViewById<Button>(ViewIds.confirmButton).performClick()
        confirmSheet()
        var bank: Intent? = null
        // nextStartedActivity hands each started Intent out once, so the first one seen is kept
        // across polls.
        waitFor("the bank's page") { bank = bank ?: shadowOf(page).nextStartedActivity; bank != null }
        assertEquals(Intent.ACTION_VIEW, bank!!.action)
        assertTrue(page.isFinishing)

        // The customer pays on the bank's page, which sends the browser back to the app's link.
        assertEquals("paid", URL(bank!!.data.toString()).readText())
        val link = Robolectric.buildActivity(AppRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("asatrader://fund-orders"))).setup().get()
        // AppRedirectActivity must start FundRequestsPage and finish; follow builds that page from
        // the started Intent.
        val requests = follow(shadowOf(link).nextStartedActivity, FundRequestsPage::class.java)
        assertTrue(link.isFinishing)
        val list = requests.findViewById<ListView>(ViewIds.listView)
        waitFor("the issuing orders") { (list.adapter?.count ?: 0) > 0 }
        // The first row must carry the amount with its grouping commas and the internet-payment
        // label.
        assertTrue(rows(list).first(), rows(list).first().contains("2,250,000") && rows(list).first().contains(page.getString(R.string.internet_payment)))
        assertEquals(200L, fund.units)
    }

    @Test
    fun cashPurchaseSendsTheReceiptWithItsPhoto() {
        val fund = money.funds[0].apply { registered = true; units = 0 }
        // Every permission PermissionHelper lists is granted up front, before the photo steps that
        // follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionHelper.getRequiredPermissions().toTypedArray())
        val page = start(FundIssuePage::class.java, "typeId" to fund.id, "cashMode" to true)
        waitFor("the form") { page.findViewById<View>(ViewIds.investAmountEditText) != null }
        page.findViewById<EditText>(ViewIds.investAmountEditText).setText("2250000")
        page.findViewById<EditText>(ViewIds.receiptNumberEditText).setText("884120")
        page.findViewById<View>(ViewIds.dateTextView).performClick()
        // The picker is then confirmed with its positive button, keeping the date it opened with.
        waitFor("the date picker") { AppTesting.dialog() is AlertDialog }
        (AppTesting.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        page.findViewById<View>(ViewIds.bankAccountTextView).performClick()
        // pick(0) takes the first choice offered: here a bank account, then the first option the
        // receipt-image tap offers.
        pick(0)
        page.findViewById<View>(ViewIds.receiptImageLayout).performClick()
        pick(0)
        // The cropper hands back the photo taken, cropped into the app's cache.
        val photo = File(page.cacheDir, "receipt.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        // The cropper's start Intent is answered with RESULT_OK and an ActivityResult whose
        // original and cropped Uris are both the 8×8 JPEG written above.
        val crop = shadowOf(page).nextStartedActivityForResult.intent
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
            CropImage.ActivityResult(Uri.fromFile(photo), Uri.fromFile(photo), null, floatArrayOf(), Rect(), 0, Rect(), 1)))
        page.findViewById<Button>(ViewIds.confirmButton).performClick()
        confirmSheet()
        waitFor("the receipt sent") { page.isFinishing }

        // These are the parts of the last request to funds/cashPayment. The file part must start
        // with receipt, and the receipt number and amount must match what was typed.
        val sent = server.received.last { it.path.endsWith("funds/cashPayment") }.parts()
        assertTrue(sent.toString(), sent["file"]!!.startsWith("receipt") && sent["receiptNumber"] == "884120" && sent["amount"] == "2250000")
        // The cash payment issues the same 200 units for 2,250,000 as the online one.
        assertEquals(200L, fund.units)
    }

    @Test
    fun saleFromTheRevokeTabRevokesTheUnitsTypedAndIsListedThere() {
        // funds[1] holds 10 units and no revoke orders.
        val fund = money.funds[1].apply { units = 10; revoking.clear() }
        val requests = start(FundRequestsPage::class.java, "id" to "\"${fund.id}\"")
        val list = requests.findViewById<ListView>(ViewIds.listView)
        waitFor("the issuing orders") { list.adapter != null }
        // Tab 0 is the revoke tab, from which the add button starts a sale.
        requests.findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(0)!!.view.performClick()
        requests.findViewById<View>(ViewIds.addButton).performClick()
        // The sale page starts for a result; follow builds it from that Intent.
        val sale = shadowOf(requests).nextStartedActivityForResult.intent
        val page = follow(sale, FundRevokePage::class.java)
        waitFor("the fund") { page.findViewById<TextView>(ViewIds.licenceCountTextView).text.contains("10") }
        page.findViewById<EditText>(ViewIds.unitCountEditText).setText("3")
        page.findViewById<Button>(ViewIds.confirmButton).performClick()
        confirmSheet()
        waitFor("the sale") { page.isFinishing }
        // 10 units less the 3 sold leaves 7.
        assertEquals(7L, fund.units)
        assertEquals(page.getString(R.string.revoke_request_successful), toast())
        // The sale page's result code goes back to the requests page as on its return, after which
        // the sale must be listed.
        shadowOf(requests).receiveResult(sale, shadowOf(page).resultCode, null)
        waitFor("the sale listed") { rows(list).firstOrNull()?.contains("ابطال شده") == true }
        // On the revoke tab the header reads request_total_amount.
        assertEquals(page.getString(R.string.request_total_amount), requests.findViewById<TextView>(ViewIds.profitHeader).text.toString())
    }

    @Test
    fun turnoverListsTheFundAccountWithItsTotals() {
        val fund = money.funds[1].apply { turnover.clear() }
        fund.book(server.state, 5_000_000, 0, "واریز")
        // A credit of 5,000,000 and a debit of 4,920,000: the creditor total is 5,000,000, and
        // 5,000,000 − 4,920,000 leaves 80,000.
        fund.book(server.state, 0, 4_920_000, "بهای واحدهای صادرشده")
        val page = start(FundTransactionsPage::class.java, "typeId" to fund.id)
        val list = page.findViewById<ListView>(ViewIds.listView)
        waitFor("the turnover") { (list.adapter?.count ?: 0) == 2 }
        // The debit entry is the second row. The first row must carry the date toPersianDate gives
        // for now().take(10); those ten characters hold no time, so none is appended.
        assertTrue(rows(list)[1], rows(list)[1].contains("بهای واحدهای صادرشده"))
        // Dated as the app writes dates elsewhere (today's Persian date).
        assertTrue(rows(list)[0], rows(list)[0].contains(app.media.DateUtils.toPersianDate(server.state.now().take(10))))
        assertEquals("5,000,000", page.findViewById<TextView>(ViewIds.creditorTextView).text.toString().trim())
        assertEquals("80,000", page.findViewById<TextView>(ViewIds.remainedTextView).text.toString().trim())
    }
}
