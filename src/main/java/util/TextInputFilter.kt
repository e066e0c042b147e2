package util

import android.text.InputFilter
import android.widget.EditText
import app.media.NumberFormatter

/** Keeps a username field free of spaces and with Latin digits only (Persian digits typed are turned). */
object TextInputFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: android.text.Spanned, dstart: Int, dend: Int): CharSequence? {
        val typed = source.subSequence(start, end).toString()
        val kept = NumberFormatter.toLatinDigits(typed.filterNot { it.isWhitespace() })
        // Null keeps the typed text as it is. Otherwise kept replaces it, e.g. a pasted "a b"
        // becomes "ab".
        return if (kept == typed) null else kept
    }

    @JvmStatic
    fun attach(editText: EditText) {
        editText.filters = editText.filters + this
    }
}
