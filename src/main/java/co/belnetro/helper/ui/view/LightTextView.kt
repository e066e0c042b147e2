/*
 * Ignores a setText call whose string equals the current text, and calls
 * ViewUtils.animateTextChange first only when the text being replaced is non-empty.
 */
package co.belnetro.helper.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import util.ViewUtils

class LightTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setText(text: String) {
        val oldText = this.text?.toString()?:""
        if (oldText == text) return
        if (!TextUtils.isEmpty(oldText))
        ViewUtils.animateTextChange(this)
        super.setText(text)
    }

}
