/*
 * A base fragment that inflates a subclass-chosen layout, caches view lookups, throttles a refresh
 * hook, and builds an action bar of icon items in left and right containers. onCreateView inflates
 * getLayoutId() and sets viewCreated; onViewCreated then calls refreshIfStale, which runs
 * onRefresh. findCachedView remembers findViewById results until onDestroyView clears them, and
 * the action-bar helpers go through it with !!, so the layout must contain actionBarLeftBox,
 * actionBarRightBox and actionBarTitleTextView. The toast and activity-launch helpers do nothing
 * while the fragment has no activity.
 */
package co.belnetro.helper.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import co.belnetro.helper.R
import app.media.AlertManager
import app.media.DateUtils
import util.ViewUtils as Fonts

open class BaseFragment : Fragment() {
    /**
     * Keyed by view id. Only non-null lookups are stored, so an id that is not found is searched
     * again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Holds the DateUtils.currentMillis() value of the last refresh that ran. Starting at 0 lets
     * the first call refresh unless the clock reads below 20.
     */
    var lastUpdate: Long = 0
        private set
    private var viewCreated = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This flag is reset only in onDestroy, not in onDestroyView, so it stays true while the
        // view is gone but the fragment still exists.
        viewCreated = true
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroy() {
        viewCreated = false
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The refresh runs before super.onViewCreated, and the view already exists here, so
        // onRefresh can use findCachedView.
        refreshIfStale()
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Positions past the end are clamped. With 2 children, position 5 inserts at index 2, position
     * 1 goes between them, and -1 appends. Returns null when the fragment has no context.
     */
    fun addLeftActionBarItem(@DrawableRes icon: Int, position: Int = -1, listener: View.OnClickListener?): View? {
        context?.let {
            val actionBarItem = createActionBarItem(it, icon, listener)
            if (position >= 0) {
                if (position > findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!.childCount) {
                    findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!
                        .addView(actionBarItem, findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!.childCount)
                } else {
                    findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!
                        .addView(actionBarItem, position)
                }
            } else {
                findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!
                    .addView(actionBarItem)
            }
            return actionBarItem
        }
        return null
    }

    /**
     * Same placement rules as the left side, applied to actionBarRightBox.
     */
    fun addRightActionBarItem(@DrawableRes icon: Int, position: Int = -1, listener: View.OnClickListener?): View? {
        context?.let {
            val actionBarItem = createActionBarItem(it, icon, listener)
            if (position >= 0) {
                if (position > findCachedView<LinearLayout>(R.id.actionBarRightBox)!!.childCount) {
                    findCachedView<LinearLayout>(R.id.actionBarRightBox)!!
                        .addView(actionBarItem, findCachedView<LinearLayout>(R.id.actionBarRightBox)!!.childCount)
                } else {
                    findCachedView<LinearLayout>(R.id.actionBarRightBox)!!
                        .addView(actionBarItem, position)
                }
            } else {
                findCachedView<LinearLayout>(R.id.actionBarRightBox)!!
                    .addView(actionBarItem)
            }
            return actionBarItem
        }
        return null
    }

    /**
     * Subclasses override this. The default -1 is not a valid resource id, so inflating it in
     * onCreateView throws.
     */
    @LayoutRes
    open fun getLayoutId(): Int = -1

    /**
     * Subclass hook, called only through refreshIfStale.
     */
    open fun onRefresh() {

    }

    fun isViewCreated(): Boolean = viewCreated

    // Skips the refresh when the previous one happened less than 20 time units ago
    fun refreshIfStale() {
        // The throttle compares against DateUtils.currentMillis() in whatever unit it returns; a gap
        // under 20 returns without touching lastUpdate, so repeated calls inside the window never
        // extend it. Math.abs also skips the refresh when now() is behind lastUpdate by less than
        // 20.
        if (Math.abs(lastUpdate - DateUtils.currentMillis()) < 20) return
        lastUpdate = DateUtils.currentMillis()
        onRefresh()
    }

    fun showToastResource(@StringRes message: Int) {
        activity?.let {
            AlertManager.showResToast(it, message)
        }
    }

    fun showToast(message: String) {
        activity?.let {
            AlertManager.showToast(it, message)
        }
    }

    fun <T> startActivity2(clazz: Class<T>) {
        activity?.let {
            startActivity(Intent(it, clazz))
        }
    }

    fun <T> startActivityWithBundle(clazz: Class<T>, bundle: ArgsBuilder) {
        activity?.let {
            startActivity(Intent(it, clazz).putExtras(bundle.getBundle()))
        }
    }

    fun <T> startActivityForResult2(clazz: Class<T>, requestCode: Int) {
        activity?.let {
            startActivityForResult(Intent(it, clazz), requestCode)
        }
    }

    fun <T> startActivityForResultWithBundle(clazz: Class<T>, bundle: ArgsBuilder, requestCode: Int) {
        activity?.let {
            startActivityForResult(Intent(it, clazz).putExtras(bundle.getBundle()), requestCode)
        }
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    fun addBackButton() {
        // position keeps its default of -1, so the back button is appended at the end of the right
        // box.
        addRightActionBarItem(R.drawable.icon_back, listener = View.OnClickListener {
            activity?.onBackPressed()
        })
    }

    /**
     * Clearing after super drops references to views of the destroyed hierarchy, so the next view
     * gets fresh lookups.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    // Looks the view up in the fragment's root once and remembers it until the view is destroyed
    @Suppress("UNCHECKED_CAST")
    open fun <T : View> findCachedView(id: Int): T? {
        if (viewCache.containsKey(id)) {
            return viewCache[id] as T?
        }

        // This is null before onCreateView returns, after the view is destroyed, or when the id is
        // not in the layout.
        val view = this.view?.findViewById<T>(id)
        view?.let {
            viewCache[id] = view
        }
        return view
    }

    /**
     * Both sides are cleared first, so after a reset the back button is the only item left on the
     * bar.
     */
    open fun resetActionBar() {
        clearLeftActionBar()
        clearRightActionBar()
        addBackButton()
    }

    fun clearLeftActionBar() {
        findCachedView<LinearLayout>(R.id.actionBarLeftBox)!!.removeAllViews()
    }

    fun clearRightActionBar() {
        findCachedView<LinearLayout>(R.id.actionBarRightBox)!!.removeAllViews()
    }

    fun setActionBarTitle(title: String) {
        // The bar is reset first, which removes items added earlier. Add extra items after setting
        // the title.
        resetActionBar()
        findCachedView<TextView>(R.id.actionBarTitleTextView)!!.text = title
    }

    fun inflateView(@LayoutRes resource: Int): View {
        // activity!! throws if the fragment is not attached.
        return Fonts.inflate(activity!!, resource)
    }

    fun createActionBarItem(context: Context, @DrawableRes icon: Int, listener: View.OnClickListener?): View {
        val inflatedView = Fonts.inflate(context, R.layout.layout_action_bar_item)
        inflatedView.findViewById<ImageView>(R.id.imageView).setImageResource(icon)
        // With a null listener the item shows its icon but has no click handler.
        if (listener != null) {
            inflatedView.setOnClickListener(listener)
        }
        return inflatedView
    }

    /**
     * Each put returns the same builder so calls can chain. getBundle hands out the live Bundle,
     * so any put made afterwards also changes it.
     */
    class ArgsBuilder {
        private val bundle = Bundle()

        fun putInt(key: String, value: Int): ArgsBuilder {
            bundle.putInt(key, value)
            return this
        }

        fun putString(key: String, value: String): ArgsBuilder {
            bundle.putString(key, value)
            return this
        }

        fun putBoolean(key: String, value: Boolean): ArgsBuilder {
            bundle.putBoolean(key, value)
            return this
        }

        fun getBundle(): Bundle {
            return bundle
        }
    }
}
