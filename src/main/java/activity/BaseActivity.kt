/*
 * Base activity that builds a custom action bar from two `LinearLayout`s, `actionBarLeftBox` and
 * `actionBarRightBox`, plus a title `TextView`. It also shows toasts, launches other activities
 * with extras collected in `BundleBuilder`, and records itself in `ActivityProvider` on create and
 * resume. Every helper looks the boxes up by id on each call, so the subclass must already have
 * set a content view containing those ids. `setActionBarTitle` empties both boxes before adding
 * its back icon, so items meant to stay must be added after it.
 */
package activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.media.ActivityProvider
import app.media.AlertManager
import app.media.R
import util.ViewUtils

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    /**
     * Starts true, is set true again in `onCreate` and set false in `onDestroy`, so it reads false
     * once the activity is being torn down.
     */
    var created: Boolean = true


    fun clearLeftBox() {
        findViewById<LinearLayout>(R.id.actionBarLeftBox).removeAllViews()
    }

    /**
     * Inflates the shared action bar item layout and sets its icon; a null listener leaves the
     * view without a click handler rather than clearing one.
     */
    private fun createIconItem(icon: Int, clickListener: View.OnClickListener?): View {
        val view: View = ViewUtils.inflate(this, R.layout.layout_action_bar_item)
        (view.findViewById(R.id.imageView) as ImageView).setImageResource(icon)
        if (clickListener != null)
            view.setOnClickListener(clickListener)

        return view
    }

    /**
     * A negative index appends; an index past the end is clamped to the end (with 2 children,
     * index 5 inserts at position 2); any other index inserts there and shifts later children
     * right.
     */
    fun addLeftIconAt(icon: Int, index: Int, clickListener: View.OnClickListener?): View {
        val view = createIconItem(icon, clickListener)
        when {
            index >= 0 -> {
                if (index > findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view,
                        findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                else
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view, index)
            }
            else -> findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view)
        }

        return view
    }

    /**
     * Passes -1 so the icon is always appended after existing left items.
     */
    fun addLeftIcon(icon: Int, clickListener: View.OnClickListener?): View {
        return addLeftIconAt(icon, -1, clickListener)
    }

    /**
     * Same placement rules as `addLeftIconAt`, applied to the right box.
     */
    fun addRightIconAt(icon: Int, index: Int, clickListener: View.OnClickListener?): View {
        val view: View = ViewUtils.inflate(this, R.layout.layout_action_bar_item)
        (view.findViewById(R.id.imageView) as ImageView).setImageResource(icon)
        if (clickListener != null)
            view.setOnClickListener(clickListener)

        when {
            index >= 0 -> {
                if (index > findViewById<LinearLayout>(R.id.actionBarRightBox).childCount)
                    findViewById<LinearLayout>(R.id.actionBarRightBox).addView(view,
                        findViewById<LinearLayout>(R.id.actionBarRightBox).childCount)
                else
                    findViewById<LinearLayout>(R.id.actionBarRightBox).addView(view, index)
            }
            else -> findViewById<LinearLayout>(R.id.actionBarRightBox).addView(view)
        }

        return view
    }

    fun addRightIcon(icon: Int, clickListener: View.OnClickListener?): View {
        return addRightIconAt(icon, -1, clickListener)
    }

    /**
     * Uses the text item layout but follows the same index clamping as the icon variants in the
     * left box.
     */
    fun addLeftTextItem(text: String, index: Int, clickListener: View.OnClickListener?): View {
        val view: View = ViewUtils.inflate(this, R.layout.layout_action_bar_text_item)
        (view.findViewById(R.id.textView) as TextView).text = text
        if (clickListener != null)
            view.setOnClickListener(clickListener)

        when {
            index >= 0 -> {
                if (index > findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view,
                        findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                else
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view, index)
            }
            else -> findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(view)
        }

        return view
    }

    /**
     * Adds a caller-built view; Android's `addView` throws if the view already has a parent, so it
     * must be detached first.
     */
    fun addLeftView(item: View, index: Int) {
        when {
            index >= 0 -> {
                if (index > findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(item,
                        findViewById<LinearLayout>(R.id.actionBarLeftBox).childCount)
                else
                    findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(item, index)
            }
            else -> findViewById<LinearLayout>(R.id.actionBarLeftBox).addView(item)
        }
    }

    /**
     * Appends a text item, since -1 takes the append branch.
     */
    fun addLeftText(text: String, clickListener: View.OnClickListener?): View {
        return addLeftTextItem(text, -1, clickListener)
    }

    fun clearRightBox() {
        findViewById<LinearLayout>(R.id.actionBarRightBox).removeAllViews()
    }

    fun inflateItem(layoutId: Int): View {
        return ViewUtils.inflate(this, layoutId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes this the current activity in `ActivityProvider`; `onResume` repeats this so
        // returning to an activity makes it current again.
        ActivityProvider.activity = this
        created = true
    }

    override fun onDestroy() {
        // Cleared before `super.onDestroy()` so the flag is already false while teardown runs.
        created = false
        super.onDestroy()
    }

    override fun onResume() {
        ActivityProvider.activity = this
        super.onResume()
    }

    protected fun setupBackButton() {
        val activity = this
        // The back button goes into the right box and simply delegates to `onBackPressed`.
        addRightIcon(R.drawable.icon_back) { activity.onBackPressed() }
    }

    /**
     * Despite its name, `textId` is the literal title text; both boxes are wiped first, so
     * anything added earlier disappears.
     */
    fun setActionBarTitle(textId: String) {
        clearLeftBox()
        clearRightBox()
        setupBackButton()
        val titleTextView = findViewById<TextView>(R.id.actionBarTitleTextView)
        titleTextView.text = textId
    }

    /**
     * Resolves the string resource and then behaves exactly like `setActionBarTitle`.
     */
    fun setActionBarTitleRes(textId: Int) {
        setActionBarTitle(getString(textId))
    }

    fun showMessage(message: String) {
        AlertManager.showToast(this, message)
    }

    fun showMessageRes(msg: Int) {
        AlertManager.showResToast(this, msg)
    }

    fun <T> startActivity2(clazz: Class<T>) {
        startActivity(Intent(this, clazz))
    }

    fun <T> startActivityWithBundle(clazz: Class<T>, bundle: BundleBuilder) {
        startActivity(Intent(this, clazz).putExtras(bundle.bundle))
    }

    /**
     * The `resultCode` argument is passed as the request code that `onActivityResult` receives
     * back.
     */
    fun <T> startActivityForResult2(clazz: Class<T>, resultCode: Int) {
        startActivityForResult(Intent(this, clazz), resultCode)
    }

    fun <T> startActivityForResultWithBundle(clazz: Class<T>, bundle: BundleBuilder) {
        // Always uses request code 0, so results from this call cannot be told apart from others
        // that also use 0.
        startActivityForResult(Intent(this, clazz).putExtras(bundle.bundle), 0)
    }

    fun <T> startActivityForResultWithBundleAndCode(clazz: Class<T>, bundle: BundleBuilder, resultCode: Int) {
        startActivityForResult(Intent(this, clazz).putExtras(bundle.bundle), resultCode)
    }

    /**
     * Collects extras for the launch helpers; each put returns the builder for chaining, and a
     * repeated key replaces the earlier value.
     */
    class BundleBuilder {
        val bundle = Bundle()

        fun putInt(key: String, value: Int): BundleBuilder {
            this.bundle.putInt(key, value)
            return this
        }

        fun putString(key: String, value: String): BundleBuilder {
            this.bundle.putString(key, value)
            return this
        }

        fun putBoolean(key: String, value: Boolean): BundleBuilder {
            this.bundle.putBoolean(key, value)
            return this
        }
    }
}
