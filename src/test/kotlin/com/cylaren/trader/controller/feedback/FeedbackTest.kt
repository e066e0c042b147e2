/*
 * Covers the feedback flow from start to end. CategoriesPage lists three categories, and tapping
 * one starts FeedbackPage with that category. Sending a subject and description posts a JSON body
 * to the server's feedback log, and closes the form and then the list. A form without a
 * description is refused on the device and nothing is logged. Setup signs in and empties the log.
 */
package com.cylaren.trader.controller.feedback

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import backend.InfoRoutes
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppTesting
import testing.MessagesPartTesting.waitLong
import testing.MessagesPartTesting.items
import testing.MessagesPartTesting.row
import testing.MessagesPartTesting.toast
import app.dto.CategoryDto as Category

@RunWith(AppTestRunner::class)
class FeedbackTest {
    /**
     * The server's feedback log holds each body as a raw JSON string, parsed below.
     */
    private val feedback get() = InfoRoutes.state(AppTesting.server).feedback

    @Before
    fun signIn() {
        AppTesting.signIn()
        feedback.clear()
    }

    @Test
    fun feedbackOfAPickedCategoryIsSent() {
        val categories = Robolectric.buildActivity(CategoriesPage::class.java).setup()
        val list = categories.get().findViewById<ListView>(R.id.simpleListView)
        // Reads the list's items as CategoryDto, and checks their titles and order.
        assertEquals(listOf("پیشنهاد", "گزارش خطا", "انتقاد"), items(list, Category::class.java, "the categories").map { it.title })
        // Row 1 is the second category, whose id is sent as "2" below.
        row(list, 1).performClick()
        // FeedbackPage is built from the intent the list actually started, so it receives the
        // category the way the app passes it.
        val started = shadowOf(categories.get()).nextStartedActivity
        val page = Robolectric.buildActivity(FeedbackPage::class.java, started).setup().get()
        assertEquals("گزارش خطا", page.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The form tells what the category is for; its thank-you comes once the feedback is sent.
        assertEquals("خطایی که در برنامه دیده‌اید", page.findViewById<TextView>(R.id.descriptionTextView).text.toString())
        page.findViewById<EditText>(R.id.subjectEditText).setText("نمودار")
        page.findViewById<EditText>(R.id.descriptionEditText).setText("نمودار خالی است")
        page.findViewById<View>(R.id.submitButton).performClick()
        waitLong("the feedback sent") { page.isFinishing }
        assertEquals("بازخورد شما درباره «گزارش خطا» رسید.", toast())
        assertEquals(1, feedback.size)
        // Parses the one logged body to check its fields.
        val sent = com.google.gson.JsonParser.parseString(feedback[0]).asJsonObject
        assertEquals("نمودار", sent.get("title").asString)
        // The category goes out as the string id of the row tapped, not its title.
        assertEquals("2", sent.get("category").asString)
        // The list closes once the feedback is sent.
        shadowOf(categories.get()).receiveResult(started, Activity.RESULT_OK, null)
        assertTrue(categories.get().isFinishing)
    }

    @Test
    fun feedbackWithoutDescriptionIsNotSent() {
        // Builds the intent by hand with the category as JSON in the "data" extra, skipping the
        // list.
        val page = Robolectric.buildActivity(FeedbackPage::class.java, android.content.Intent().putExtra("data", "{\"id\":\"1\",\"title\":\"پیشنهاد\"}")).setup().get()
        page.findViewById<EditText>(R.id.subjectEditText).setText("نمودار")
        page.findViewById<View>(R.id.submitButton).performClick()
        assertEquals(page.getString(R.string.ticket_fill_form_error), toast())
        // The form stays open so the customer can fill in the rest.
        assertFalse(page.isFinishing)
        assertTrue(feedback.isEmpty())
    }
}
