/*
 * Checks under Robolectric how the PIN dialog from DialogHelper.showPinDialog handles a wrong PIN
 * and the expected PIN "1234". A wrong PIN leaves the dialog open and reports nothing. The
 * matching PIN is reported and the dialog closes.
 */
package app.media

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.chaos.view.PinView
import com.cylaren.asatrader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner

@RunWith(AppTestRunner::class)
class DialogHelperTest {
    @Test
    fun aPinDialogOnlyAcceptsTheExpectedPin() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var picked: String? = null
        // The callback stores whatever the dialog reports into picked, so picked still being null
        // after a click means the dialog accepted no PIN.
        val dialog = DialogHelper.showPinDialog(activity, R.string.app_name, R.string.app_name, "1234",
            R.string.pin_code_is_empty) { picked = it }
        val pin = dialog.findViewById<PinView>(R.id.pinView)
        val ok = dialog.findViewById<View>(R.id.okTextView)

        // The entry has the right length but the wrong digits.
        pin.setText("1111")
        ok.performClick()
        assertNull(picked)
        assertTrue(dialog.isShowing)

        pin.setText("1234")
        ok.performClick()
        assertEquals("1234", picked)
        assertFalse(dialog.isShowing)
    }
}
