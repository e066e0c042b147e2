package util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.RotateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

/**
 * View helpers shared by the screens.
 */
object ViewUtils {
    @JvmStatic
    fun inflate(context: Context, layoutId: Int): View =
        LayoutInflater.from(context).inflate(layoutId, null, false)

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    /** Hides the view by shrinking it to no height. */
    @JvmStatic
    fun collapse(view: View?) {
        // Only the height is zeroed and visibility stays VISIBLE. A view with no layout params yet
        // is not resized.
        view?.layoutParams?.height = 0
        view?.requestLayout()
    }

    @JvmStatic
    fun setEnabled(view: View?, enabled: Boolean) {
        view?.isEnabled = enabled
    }

    @JvmStatic
    fun enable(view: View?) = setEnabled(view, true)

    @JvmStatic
    fun disable(view: View?) = setEnabled(view, false)

    /** Enables or disables every tab of the layout, so a tab can't be picked while disabled. */
    @JvmStatic
    fun setTabsEnabled(tabLayout: TabLayout, enabled: Boolean) {
        // The tab strip must be the layout's first child, or this cast fails.
        val strip = tabLayout.getChildAt(0) as ViewGroup
        for (i in 0 until strip.childCount) strip.getChildAt(i).isEnabled = enabled
    }

    /** Runs action with the new text after each change. */
    @JvmStatic
    fun onTextChanged(editText: EditText, action: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only afterTextChanged is used. It also fires on setText from code, not just on
            // typing.
            override fun afterTextChanged(s: Editable?) = action(s.toString())
        })
    }

    /** Sets the text and puts the cursor at its end. */
    @JvmStatic
    fun setInputText(editText: EditText, text: String) {
        editText.setText(text)
        // The cursor goes to the field's own length, which can differ from text.length when input
        // filters changed the text.
        editText.setSelection(editText.text.length)
    }

    @JvmStatic
    fun focusAndSelect(view: View) {
        view.requestFocus()
        if (view is EditText) view.selectAll()
    }

    /** Runs action when the keyboard's done/enter key is pressed on the field. */
    @JvmStatic
    fun setOnEnterAction(editText: EditText, action: () -> Unit) {
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) action()
            // IME_NULL is the enter key of a hardware keyboard. Returning false leaves the default
            // editor handling in place.
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun hideKeyboard(activity: Activity, view: View? = activity.currentFocus) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no view given or focused, a new unattached View is used, so the call never gets a
        // null view.
        manager.hideSoftInputFromWindow((view ?: View(activity)).windowToken, 0)
    }

    @JvmStatic
    fun onTabSelected(tabLayout: TabLayout, action: (TabLayout.Tab) -> Unit) {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = action(tab)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    @JvmStatic
    fun linkTabsToPager(viewPager: ViewPager, tabLayout: TabLayout) {
        // This links tab taps to pages only. Swiping the pager does not move the tab selection
        // here.
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
    }

    /** Shows the labels of every item of the bottom navigation. */
    @JvmStatic
    fun styleNavigation(navigation: BottomNavigationView) {
        navigation.labelVisibilityMode = com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_LABELED
    }

    /** Runs action once, after the view's next layout pass. */
    @JvmStatic
    fun whenLaidOut(view: View, action: Runnable) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed before action runs, so it fires once even if action
                // causes another layout.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                action.run()
            }
        })
    }

    /** Spins the view until its animation is cleared. */
    @JvmStatic
    fun startLoading(view: View) {
        // The pivot is the view's centre. repeatCount -1 keeps it turning, one turn per 800 ms.
        view.startAnimation(RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f).apply { duration = 800; repeatCount = -1 })
    }

    /** A short fade-in that marks a changed value. */
    @JvmStatic
    fun animateTextChange(view: View) {
        view.startAnimation(AlphaAnimation(0.3f, 1f).apply { duration = 300 })
    }

    /** The app's text font (the platform's, as the app ships no font file). */
    @JvmStatic
    fun getTypeface(context: Context): Typeface = Typeface.DEFAULT

    @JvmStatic
    fun getBoldTypeface(context: Context): Typeface = Typeface.DEFAULT_BOLD

    @JvmStatic
    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * These are the system's display metrics, not those of any window or context override.
     */
    @JvmStatic
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    @JvmStatic
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /**
     * This uses system density and truncates, e.g. 10 dp at density 2.75 gives 27 px, not 28.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
