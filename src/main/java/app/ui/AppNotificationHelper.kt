/*
 * Turns a tapped OneSignal push into an in-app action. handleNotification takes the notification's
 * additional data and keeps it only if its RSA signature checks out. It then wraps the verified
 * type and data in a PushMessage, whose type picks one handler. Each handler either starts a
 * screen with the given context or shows a dialog on the current activity. Unverified data only
 * goes to handleAppState, which opens login or brings the current activity forward. Popups wait
 * TIME_OUT when handleAppState started something and otherwise show with no delay.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.FieldNamingPolicy
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.NotificationRouterActivity
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.fromJson
import com.cylaren.trader.controller.helper.extension.parsePublicKey
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.setDialogSizePercent
import com.cylaren.trader.controller.helper.extension.toStringList
import com.cylaren.trader.controller.notification.InitialBidPage
import com.cylaren.trader.controller.notification.NotificationPage
import com.cylaren.trader.controller.user.LoginPage
import com.onesignal.OSNotificationOpenedResult
import user.UserRepository
import app.media.ActivityProvider
import app.media.DialogHelper
import util.ViewUtils
import org.json.JSONObject
import app.context.ViewIds
import app.version.VersionDetailFragment
import app.dto.PushMessage
import app.dto.VersionContent
import java.security.Signature
import androidx.core.os.bundleOf

object AppNotificationHelper {

    /**
     * At most one branch runs. A failed verification goes to handleEmptyPush, a verified object
     * with "type" goes to the first matching PushMessage check, and a verified object without
     * "type" does nothing.
     */
    fun handleNotification(result: OSNotificationOpenedResult, context: Context) {
        val data = result.notification?.additionalData
        val pushJson = verifySignedJson(data)
        var push = PushMessage("", "")
        // Unless both keys are present, push keeps its empty type and data, so the type checks
        // below see empty strings.
        pushJson?.takeIf { it.has("type") && it.has("data") }?.let {
            val type = it.getString("type")
            val otherData = it.getString("data")
            push = PushMessage(type, otherData)
        }
        when {
            pushJson == null -> {
                handleEmptyPush(context)
            }
            pushJson.has("type") -> {

                when {
                    push.isIpo() -> openBidFromPush(push, context)
                    push.isIpoNew() -> openInitialBidPage(push, context)
                    push.isOpenBrowser() -> openUrlFromPush(push, context)
                    push.isOpenWebView() -> openNotificationPage(push, context)
                    push.isPopupMessage() -> showTitledPopup(push, context)
                    push.isPopupMessageNew() -> showNewPopupDelayed(push, context)
                }
            }
        }
    }


    /**
     * Returns true only when it started an activity: login when shouldShowLogin holds, otherwise a
     * reorder of the current activity when the process is below STARTED. False means it started
     * nothing.
     */
    private fun handleAppState(context: Context): Boolean {
        return when {
            shouldShowLogin() -> {
                openLogin(context)
                true
            }
            isInBackground() -> {
                relaunchActivity()
                true
            }
            else -> false
        }
    }


    /**
     * This is checked before isInBackground, so relaunchActivity is reached only after a non-null
     * activity was seen here.
     */
    private fun shouldShowLogin(): Boolean = !UserRepository.isLoggedIn || ActivityProvider.activity == null

    private fun openLogin(context: Context) {
        val loginIntent = Intent(context, LoginPage::class.java)
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(loginIntent)
    }

    /**
     * True when the process lifecycle is CREATED or lower, meaning none of the app's activities is
     * started.
     */
    private fun isInBackground(): Boolean =
        !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun relaunchActivity() {
        // Bring the current activity back to the front
        val currentActivity = ActivityProvider.activity
        val currentClass = ActivityProvider.activity!!::class.java
        val intent = Intent(currentActivity, currentClass)
        // REORDER_TO_FRONT moves an existing instance of this class in the task to the top instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        ActivityProvider.activity!!.startActivity(intent)
    }

    /**
     * Expects "signed_json", a Base64 SHA256withRSA signature, and "json", the payload as a
     * string. Returns the parsed payload only when the signature verifies against the embedded
     * public key.
     */
    fun verifySignedJson(signedJson: JSONObject?): JSONObject? {
        return try {
            val sig = signedJson!!.getString("signed_json") //signature
            val jsn = signedJson.getString("json")
            // The signature covers the escaped form, not jsn itself, so the signer must have
            // escaped the same characters the same way before signing.
            val escapedJson = escapeNonArabic(jsn)
            val signature = Base64.decode(sig, Base64.DEFAULT)
            val signer = Signature.getInstance("SHA256withRSA").apply {
                initVerify(("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCLIB3hX7VC4WooGP6WEaJBcMVAvvZRtDYRg5O2RGM5lcjRwREG+9beO8gWfW9b5Wsb8BXVp1nyOlgt02Pk7UiX+OG4YBArj08aC4JMF6NsyeaZgohJKLKW5dXbUqIO4n8tlvUN31K0XEMflN2ONT6myaWJ19qeKi+LqOj6jUaJ5QIDAQAB").parsePublicKey())
                update(escapedJson.toByteArray())
            }
            // The object handed back is parsed from the raw jsn, so escaped text never reaches
            // callers.
            if (signer.verify(signature)) JSONObject(jsn)
            else null
        } catch (e: Exception) {
            // A null argument, a missing key, bad Base64, a key parse failure or invalid JSON all
            // end here as null, the same as a bad signature.
            null
        }
    }

    private fun escapeNonArabic(s: String) = s.toCharArray()
        .fold("") { result, char ->
            result +
                    if (char == '\u200c' ||
                        char in ARABIC_RANGE ||
                        char in ARABIC_RANGE_2 ||
                        char in ARABIC_RANGE_3
                    ) String.format("\\u%04x", char.code)
                    else char.toString()
        }

    private fun handleEmptyPush(context: Context) {
        handleAppState(context)
    }

    /**
     * Both bid push types lead to the same InitialBidPage, opened with the "isin" from the message
     * data.
     */
    private fun openBidFromPush(push: PushMessage, context: Context) = openInitialBidPage(push, context)

    private fun openUrlFromPush(push: PushMessage, context: Context) {
        // The parsed data must hold "url"; JSONObject.getString throws when it is absent, and
        // nothing in this object catches it.
        val url = push.parseJson().getString("url")
        openRouterUrl(context, url)
    }

    private fun openNotificationPage(push: PushMessage, context: Context) {
        val json = push.parseJson()
        val data = bundleOf(Pair("url", json.getString("url")))
        context.createIntent(NotificationPage::class.java, data).apply {
            // NEW_TASK is added for the same reason as in openLogin: the context may not be an
            // Activity.
            listOf(Intent.FLAG_ACTIVITY_NEW_TASK).forEach { addFlags(it) }
        }.run { context.startActivity(this) }
    }

    private fun openInitialBidPage(push: PushMessage, context: Context) {
        val data = bundleOf(Pair("isin", push.parseJson().getString("isin")))
        context.createIntent(InitialBidPage::class.java, data).apply {
            listOf(Intent.FLAG_ACTIVITY_NEW_TASK).forEach { addFlags(it) }
        }.run { context.startActivity(this) }
    }

    private fun showNewPopupDelayed(push: PushMessage, context: Context) {
        // handleAppState runs first, so a login or reorder is started before the popup. The popup
        // then waits 850 ms if something was started, or 0 ms otherwise.
        val timeOut = if (handleAppState(context)) TIME_OUT else 0L
        postDelayed2(timeOut) {
            showNewPopupMessage(push, context)
        }
    }

    private fun showTitledPopup(push: PushMessage, context: Context) {
        val json = push.parseJson()
        val title = json.getString("title")
        val message = json.getString("body")
        val timeOut = if (handleAppState(context)) TIME_OUT else 0L
        postDelayed2(timeOut) {
            showPopupMessage(title, message, context)
        }
    }

    private fun showPopupMessage(title: String, message: String, context: Context) {
        // Prefers the tracked activity and falls back to the given context when it is null.
        val finalContext = ActivityProvider.activity ?: context
        val layout = ViewUtils.inflate(finalContext, R.layout.dialog_popup_message)
        val dialog = DialogHelper.showViewDialog(
            finalContext,
            layout
        )
        dialog.setDialogSizePercent(-1, -2)
        // Title and body are joined by a newline and only the title is bold: for "Hi" and "Ok" the
        // text is "Hi\nOk" with indices 0 to 1 bold. INCLUSIVE_EXCLUSIVE extends the bold to text
        // inserted at the start but not at the end.
        val spannable = SpannableString.valueOf(title + "\n" + message)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            title.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        layout.findViewById<TextView>(ViewIds.messageTextView).text = spannable
        layout.findViewById<TextView>(ViewIds.closeButton).setOnClickListener {
            dialog.dismiss()
        }
    }

    private fun showNewPopupMessage(push: PushMessage, context: Context) {

        val finalContext = ActivityProvider.activity ?: context
        val dialog = DialogHelper.showLayoutDialog(
            finalContext,
            R.layout.dialog_new_popup_message
        )
        dialog.setDialogSizePercent(-1, 60)

        // The read button is relabelled with R.string.close and only dismisses the dialog.
        dialog.findViewById<Button>(ViewIds.readButton).apply {
            setText(R.string.close)
            setOnClickListener {
                dialog.dismiss()
            }
        }
        // Each entry of the "contents" array is parsed into a VersionContent with IDENTITY naming,
        // so JSON keys must match the field names exactly.
        VersionDetailFragment.setupRecycler(
            recyclerView = dialog.findViewById(ViewIds.recyclerView),
            data = push.parseJson().getJSONArray("contents").toStringList().map {
                it.fromJson(VersionContent::class.java, FieldNamingPolicy.IDENTITY)
            }.toMutableList())
    }

    private fun openRouterUrl(context: Context, url: String, connectionHeaders: Bundle? = null) {
        val intent = Intent(context, NotificationRouterActivity::class.java).apply {
            putExtra("url", url)
            // The headers extra is null unless a caller passes a Bundle, and no call in this
            // object does.
            putExtra("com.android.browser.headers", connectionHeaders)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Delay in milliseconds used when handleAppState has just started an activity.
     */
    private const val TIME_OUT = 850L

    /**
     * until excludes the upper bound, so the ranges are U+0601–U+06FE, U+FB50–U+FDFF and
     * U+FE70–U+FEFF; U+0600 and U+06FF are not escaped.
     */
    private val ARABIC_RANGE = '\u0601' until '\u06ff'
    private val ARABIC_RANGE_2 = '\ufb50' until '\ufe00'
    private val ARABIC_RANGE_3 = '\ufe70' until '\uff00'
}
