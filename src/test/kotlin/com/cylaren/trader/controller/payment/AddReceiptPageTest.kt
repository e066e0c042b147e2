/*
 * Opens the payments hub on page index 2, presses its add button and builds AddReceiptPage from
 * the intent the hub started for a result, so the page's result can later be handed back to the
 * hub. fill() completes every field except the photo. One test adds a gallery photo through a
 * registered content stream, then checks the multipart request and the reloaded list. The other
 * submits without a photo and expects a toast and no request.
 */
package com.cylaren.trader.controller.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import app.context.ViewIds
import app.payment.fragment.ReceiptsFragment
import app.portfolio.assets.fragments
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.fund.MoneyTesting
import com.cylaren.trader.controller.fund.MoneyTesting.money
import com.cylaren.trader.controller.fund.MoneyTesting.pick
import com.cylaren.trader.controller.fund.MoneyTesting.start
import com.cylaren.trader.controller.fund.MoneyTesting.toast
import com.cylaren.trader.controller.payment.add.AddReceiptPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting.server
import testing.AppTesting.waitFor
import java.io.ByteArrayInputStream

/** A receipt of a deposit added from the payments hub's receipts page, with the photo picked from the gallery. */
@RunWith(AppTestRunner::class)
class AddReceiptPageTest {
    /**
     * The hub stays open through the test because the reloaded receipts list is read from its
     * fragments.
     */
    private lateinit var hub: PaymentsPage
    private lateinit var page: AddReceiptPage
    /**
     * Kept so the page's result can be delivered to the hub against the same request.
     */
    private lateinit var request: Intent

    @Before
    fun open() {
        MoneyTesting.signIn()
        // Emptied so the list and the last-request checks see only this test's receipt.
        money.receipts.clear()
        server.received.clear()
        hub = start(PaymentsPage::class.java, "pageIndex" to 2)
        hub.findViewById<View>(ViewIds.addButton).performClick()
        // Robolectric records the started intent without starting the page, so the page is built
        // from it by hand below.
        request = shadowOf(hub).nextStartedActivityForResult.intent
        assertEquals(AddReceiptPage::class.java.name, request.component?.className)
        page = Robolectric.buildActivity(AddReceiptPage::class.java, request).setup().get()
    }

    /** Fills the form: type "حواله پایا", the broker's account of the first fund, the amount and numbers. */
    private fun fill() {
        // The types come with the page; until they have, the picker opens empty.
        waitFor("the receipt types", 60_000) {
            if (testing.AppTesting.dialog() == null) page.findViewById<View>(R.id.typeEditText).performClick()
            MoneyTesting.pickable().also { if (!it) testing.AppTesting.dialog()?.dismiss() }
        }
        // Picks the row at index 1 in the open picker.
        pick(1)
        page.findViewById<View>(R.id.accountEditText).performClick()
        // The first row of the account picker.
        pick(0)
        page.findViewById<EditText>(R.id.amountEditText).setText("12000000")
        page.findViewById<EditText>(R.id.declarationNumberEditText).setText("884120")
    }

    @Test
    fun receiptWithItsPhotoIsSentAndListed() {
        fill()
        // The photo, picked from the gallery: a content Uri the gallery serves.
        val photo = Uri.parse("content://media/external/images/media/41")
        // An 8 by 8 bitmap compressed to JPEG at quality 90 gives real image bytes that the page
        // can decode.
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // When the page opens the Uri through its content resolver, it reads these bytes.
        shadowOf(page.contentResolver).registerInputStream(photo, ByteArrayInputStream(jpeg.toByteArray()))
        page.findViewById<View>(R.id.receiptImageView).performClick()
        val gallery = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Answers the gallery request as the system would, with RESULT_OK and the picked Uri as
        // data.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))
        // A drawable in the image view shows the page decoded the picked photo.
        assertNotNull(page.findViewById<ImageView>(R.id.receiptImageView).drawable)
        page.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the receipt saved") { page.isFinishing }

        // The parts of the last saveReceipt/v2 request, keyed by part name.
        val sent = server.received.last { it.path.endsWith("saveReceipt/v2") }.parts()
        // The file part is named receipt.jpg, whatever the Uri's own name.
        assertEquals("receipt.jpg", sent["file"])
        assertEquals("884120", sent["declerationNumber"])
        // The type picked at row 1 goes out as typeId 2.
        assertEquals("2", sent["typeId"])
        // Delivers the finished page's code and data to the hub, which is what makes it reload.
        shadowOf(hub).receiveResult(request, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        waitFor("the receipts reloaded") {
            fragments(hub).any { it is ReceiptsFragment && it.view?.findViewById<ListView>(ViewIds.listView)?.let { l -> MoneyTesting.loaded(l).isNotEmpty() } == true }
        }
        val list = fragments(hub).first { it is ReceiptsFragment && it.view != null }.requireView().findViewById<ListView>(ViewIds.listView)
        // The amount typed as 12000000 appears grouped as 12,000,000 in some row.
        assertNotNull(MoneyTesting.rows(list).firstOrNull { "12,000,000" in it })
    }

    @Test
    fun receiptWithoutItsPhotoIsRefusedOnThePage() {
        fill()
        page.findViewById<View>(R.id.submitButton).performClick()
        // The missing photo stops the submit on the page with the fill_all_fields toast.
        assertEquals(page.getString(R.string.fill_all_fields), toast())
        assertFalse(server.received.any { it.path.endsWith("saveReceipt/v2") })
    }
}
