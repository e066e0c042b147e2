// Stand-in for the Alerter library (com.tapadoo.android:alerter), which the registry does not serve:
// only the members the app calls. It shows a coloured banner at the top of the activity's window.
package com.tapadoo.alerter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class Alert(private val activity: Activity) : FrameLayout(activity) {
    val textView = TextView(activity).apply { setTextColor(0xFFFFFFFF.toInt()); setPadding(32, 48, 32, 32) }
    var duration = 3000L

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

class Alerter private constructor(private val alert: Alert) {
    fun setDuration(milliseconds: Long) = apply { alert.duration = milliseconds }
    fun setText(text: CharSequence) = apply { alert.textView.text = text }
    fun setContentGravity(gravity: Int) = apply { alert.textView.gravity = gravity }
    fun setBackgroundColorInt(color: Int) = apply { alert.setBackgroundColor(color) }
    fun setOnClickListener(listener: View.OnClickListener) = apply { alert.setOnClickListener(listener) }

    fun show(): Alert {
        val activity = alert.context as Activity
        (activity.window.decorView as ViewGroup).addView(
            alert, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        )
        Handler(Looper.getMainLooper()).postDelayed({ alert.hide() }, alert.duration)
        return alert
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity) = Alerter(Alert(activity))
    }
}
