package co.dalvevel.ekyc.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import co.dalvevel.ekyc.R

/** A captcha image with its entry field; tapping the image asks for a new one. */
class CaptchaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val image: ImageView
    private val input: EditText
    private var onRequestNewCaptcha: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        // Attaches the layout to this view; the two lookups below find its children, so they must
        // come after this.
        LayoutInflater.from(context).inflate(R.layout.view_captcha, this, true)
        image = findViewById(R.id.ivCaptcha)
        input = findViewById(R.id.etCaptcha)
        image.setOnClickListener { onRequestNewCaptcha?.invoke() }
    }

    fun setCaptcha(bitmap: Bitmap?) {
        image.setImageBitmap(bitmap)
        // A new image clears the entry, so the code typed for the previous image does not stay.
        input.text = null
        visibility = VISIBLE
    }

    fun getCaptchaCode() = input.text.toString().trim()

    /** A captcha is shown and something is typed for it; else the field says so. */
    fun isValid(): Boolean {
        // The code is trimmed, so an entry of only spaces counts as empty.
        val valid = image.drawable != null && getCaptchaCode().isNotEmpty()
        input.error = if (valid) null else context.getString(R.string.kyc_error_captcha)
        return valid
    }

    fun setOnRequestNewCaptcha(listener: () -> Unit) {
        onRequestNewCaptcha = listener
    }
}
