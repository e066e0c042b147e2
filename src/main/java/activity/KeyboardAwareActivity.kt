/*
 * Wraps each content layout in a ResizeAwareLayout so screens can react when the soft keyboard
 * opens or closes, which is detected from the layout's resizes. setContentView(Int) must run
 * first, since both listener methods go through that wrapper. Every call adds one more listener,
 * and none are removed here.
 */
package activity

import android.annotation.SuppressLint
import android.view.View
import widget.picker.ResizeAwareLayout
import widget.picker.ResizeAwareLayout.ResizeListener

@SuppressLint("Registered")
open class KeyboardAwareActivity : BaseActivity() {
    /**
     * Only set by setContentView(Int); adding a listener before that throws on the uninitialized
     * lateinit.
     */
    private lateinit var detectKeyboardLayout: ResizeAwareLayout

    override fun setContentView(layoutResId: Int) {
        // The given layout is wrapped so keyboard show and hide can be detected from resizes.
        detectKeyboardLayout = ResizeAwareLayout(this, layoutResId)
        super.setContentView(detectKeyboardLayout)
    }

    fun addKeyboardListener(listener: ResizeListener) {
        detectKeyboardLayout.addListener(listener)
    }

    /**
     * Each call registers a fresh listener, so calling it twice for one view toggles that view
     * twice on every change.
     */
    fun syncViewWithKeyboardChangeState(view: View) {
        addKeyboardListener(object:ResizeListener {
            override fun onVisibilityChanged(keyboardVisible: Boolean) {
                // The view is hidden while the keyboard is shown and visible again once it closes.
                view.visibility = if (keyboardVisible)
                    View.GONE
                else
                    View.VISIBLE
            }
        })
    }
}
