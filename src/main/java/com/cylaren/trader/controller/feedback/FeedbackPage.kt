/*
 * Shows the chosen feedback category, taken from the "data" extra, and sends the subject and
 * description the user types. Along with them go the customer id, device model, OS release, app
 * version, a local timestamp and the category id. On success it shows the category's message, or a
 * default thank-you when that message is empty, and finishes with RESULT_OK.
 */
package com.cylaren.trader.controller.feedback

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import app.data.feedback.FeedbackRepository
import app.data.repository.ErrorLogger
import app.dto.CategoryDto
import app.dto.FeedbackQuery
import com.cylaren.asatrader.BuildConfig
import com.cylaren.asatrader.R
import com.google.gson.Gson
import user.UserRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The beta feedback form for the category (extra "data", JSON) picked on [CategoriesPage]; RESULT_OK once sent. */
class FeedbackPage : BaseActivity() {

    /**
     * Set in onCreate before any click can reach submit, so submit always sees it initialized.
     */
    private lateinit var category: CategoryDto

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        // A missing extra is parsed as "{}", which gives a CategoryDto with no fields set instead
        // of failing.
        category = Gson().fromJson(intent.getStringExtra("data") ?: "{}", CategoryDto::class.java)
        setActionBarTitleRes(R.string.submit_beta_feedback)
        findViewById<TextView>(R.id.titleTextView).text = category.title
        findViewById<TextView>(R.id.descriptionTextView).text = category.description
        findViewById<Button>(R.id.submitButton).setOnClickListener { submit() }
    }

    private fun submit() {
        val title = findViewById<EditText>(R.id.subjectEditText).text.toString().trim()
        val description = findViewById<EditText>(R.id.descriptionEditText).text.toString().trim()
        // Both fields are required after trimming, so text that is only whitespace counts as empty
        // and nothing is sent.
        if (title.isEmpty() || description.isEmpty()) {
            showMessageRes(R.string.ticket_fill_form_error)
            return
        }
        // Without a current user the customer id is sent as an empty string. The time has seconds
        // precision and no zone, and Locale.US keeps its digits Western. The last argument is
        // null.
        val query = FeedbackQuery(
            title, description, category.id, UserRepository.currentUser?.customerId ?: "",
            Build.MODEL ?: "", Build.VERSION.RELEASE ?: "", BuildConfig.VERSION_NAME,
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()), null
        )
        FeedbackRepository().addFeedback(query)
            .enableLoading()
            .enableErrorToast()
            .addHandler(ErrorLogger("feedbackPage"))
            .runOn(lifecycleScope, this)
            .onSuccess {
                // An empty category message falls back to the thank_you string.
                showMessage(category.message.ifEmpty { getString(R.string.thank_you) })
                setResult(RESULT_OK)
                finish()
            }
    }
}
