/*
 * Starts view and dial intents from any Context. The new-task flag lets a non-activity context
 * start them. When no app can handle the intent, the exception is swallowed and callers get no
 * signal.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser as AndroidBrowser

/** Opens links in the user's browser (with optional request headers) and numbers in the dialer. */
object Browser {
    @JvmStatic
    @JvmOverloads
    fun openUrl(context: Context, url: String, headers: Bundle? = null) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // EXTRA_HEADERS asks the browser to send these HTTP headers with the request; a browser
        // may ignore them.
        if (headers != null) intent.putExtra(AndroidBrowser.EXTRA_HEADERS, headers)
        // ActivityNotFoundException, thrown when nothing can open the link, is caught and ignored.
        try {
            context.startActivity(intent)
        } catch (ignored: android.content.ActivityNotFoundException) {
        }
    }

    /**
     * Same as openUrl with no headers.
     */
    @JvmStatic
    fun open(context: Context, url: String) = openUrl(context, url)

    @JvmStatic
    fun dial(context: Context, phone: String) {
        // Opens the dialer with the number filled in; it does not place the call.
        try {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ignored: android.content.ActivityNotFoundException) {
        }
    }
}
