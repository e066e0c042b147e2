/*
 * Replaces the text only when it differs, first passing a colour to flashBackground, then trying
 * resizeText before calling super.setText.
 */
package co.belnetro.helper.ui.view

import android.content.Context
import android.util.AttributeSet
import widget.picker.flashBackground

class LightTextViewAutoFit(context: Context, attrs: AttributeSet?) :
    AutoSizingTextView(context, attrs) {
    /**
     * When set, its Int result replaces the color argument of updateText; when null, color is
     * passed, even if it is null.
     */
    var flashingLogic: ((oldValue: String, newValue: String) -> Int)? = null
    var flashingEnabled = true

    fun updateText(text: String, color: Int? = null) {
        val oldText = this.text?.toString() ?: ""
        if (oldText == text) return

        if (flashingEnabled) {
            // Setting text onto an empty view never flashes.
            if (oldText.isNotEmpty()) {
                this.flashBackground(flashingLogic?.invoke(oldText, text) ?: color)
            }
        }

        // Failures while resizing are ignored so the text is still set.
        try {
            resizeText()
        } catch (e: Exception) {
        }
        super.setText(text)

    }
}
