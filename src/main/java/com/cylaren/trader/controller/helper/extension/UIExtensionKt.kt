package com.cylaren.trader.controller.helper.extension

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import calendar.JalaliCalendar as CalendarDate
import callback.DismissCallback
import app.callback.StringCallback
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.TopSheetDialog
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import app.media.ActivityProvider
import app.media.AlertManager
import app.media.NumberFormatter
import datepicker.DatePickerDialog
import showcase.Showcase
import showcase.ShowcaseSequence
import showcase.ShowcaseShape
import app.ui.FontSpanHelper
import util.ViewUtils

fun Float.dpToPxFloat(): Float {
    // Uses the system display metrics, not a Context's, so per-context density overrides are
    // ignored. For example, 16dp at density 2.75 gives 44.0.
    val metrics = Resources.getSystem().displayMetrics
    return metrics.density * this

}
fun Int.dpToPx(): Int {
    val metrics = Resources.getSystem().displayMetrics
    // The result is truncated, not rounded: 10dp at density 2.75 is 27.5, which becomes 27.
    return (metrics.density * this).toInt()

}

/**
 * Returns the color for the given resource id.
 */
fun Context.getColorCompat(id: Int): Int {
    return ContextCompat.getColor(this, id)
}

/**
 * Returns the color for the given resource id, or 0 without a context.
 */
fun Fragment.getFragmentColor(id: Int): Int {
    // Returns 0 instead of a color when the fragment has no context.
    return context?.getColorCompat(id)
        ?: 0
}

/**
 * Creates a GridLayoutManager with the given span count.
 */
fun RecyclerView.createGridLayoutManager(spanCount: Int): RecyclerView.LayoutManager {
    // Keeps the given span count and measures itself to its content.
    return object : GridLayoutManager(context, spanCount) {
        override fun isAutoMeasureEnabled(): Boolean {
            return true
        }
    }
}

/**
 * Computes the number of visible items in the layout manager.
 */
fun LinearLayoutManager.countVisibleItems(): Int {
    val firstVisibleItemIndex = this.findFirstVisibleItemPosition()
    val lastVisibleItemIndex = this.findLastVisibleItemPosition()
    if (firstVisibleItemIndex == RecyclerView.NO_POSITION) return 0
    // The range is inclusive, so first 3 and last 7 gives 5.
    return lastVisibleItemIndex - firstVisibleItemIndex + 1
}

/**
 * Computes the number of visible items in the RecyclerView.
 */
fun RecyclerView.visibleItemCountOf(): Int {
    // GridLayoutManager extends LinearLayoutManager and is counted here. Any other manager, or
    // none, yields -1.
    return when (layoutManager) {
        is LinearLayoutManager -> (layoutManager as LinearLayoutManager).countVisibleItems()
        else -> -1
    }
}

/**
 * Hides the view.
 */
fun View.hide() {
    setVisibilityState(false)
}

/**
 * Hides the soft keyboard.
 */
fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Hides the keyboard when the ListView is flung.
 */
fun ListView.hideKeyboardOnScroll() {
    setOnScrollListener(object : AbsListView.OnScrollListener {
        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                view?.hideKeyboard()
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
    })
}

/**
 * Inflates a layout resource into a view within the ViewGroup.
 */
fun ViewGroup.inflateLayout(layoutRes: Int): View {
    // With attachToRoot false, the parent only supplies the layout params, and the caller must add
    // the view itself.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

/**
 * Creates an intent for a class and optional bundle of extras.
 */
fun <T> Context.createIntent(clazz: Class<T>, bundle: Bundle = Bundle()): Intent {
    return Intent(this, clazz).apply {
        putExtras(bundle)
    }
}

/**
 * Makes the view invisible.
 */
fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * Shows a date picker dialog.
 */
fun Activity.showDatePickerDialog(dpp: DatePickerDialog): DatePickerDialog {
    // The dialog is shown on the fragment manager of ActivityProvider's current activity, not on
    // the receiver activity.
    dpp.show(ActivityProvider.activity?.fragmentManager, "datePicker")
    return dpp
}

/**
 * Checks if the device theme is dark mode.
 */
fun Context.isDarkMode(): Boolean {
    // uiMode also carries type bits, so only the night bits are compared.
    val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
}

/**
 * Plays a sound resource from the fragment's activity.
 */
fun playSoundInFragment(fragment: Fragment?, soundRes: Int) {
    fragment?.let {
        // Nothing plays when the fragment is null or has no activity.
        it.activity?.playSound(soundRes)
    }
}

/**
 * Plays a sound resource.
 */
fun Activity?.playSound(soundRes: Int) {
    this?.let {
        // The player releases itself when playback completes.
        val mediaPlayer = MediaPlayer.create(it, soundRes)
        mediaPlayer.start()
        mediaPlayer.setOnCompletionListener { mediaPlayer.release() }
    }
}

/**
 * Calculates the position of the view relative to its parent.
 */
fun View.getPositionInParent(parent: ViewGroup): Point {
    val offsetViewBounds = Rect()
    getDrawingRect(offsetViewBounds)
    // The view must be a descendant of the parent, otherwise the framework throws
    // IllegalArgumentException. The drawing rect includes the view's own scroll offset.
    parent.offsetDescendantRectToMyCoords(this, offsetViewBounds)
    return Point(offsetViewBounds.left, offsetViewBounds.top)
}

/**
 * Rotates a bitmap by the specified angle.
 */
fun Bitmap.rotateBitmap(angle: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(angle) }
    // Filtering smooths the result. An angle that is not a multiple of 90 produces a larger bitmap
    // to fit the rotated corners.
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Executes an action after a specified delay.
 */
fun postDelayed2(delay: Long, r: () -> Unit) {
    // Handler() binds to the calling thread's Looper, so this must be called from a thread that
    // has one, such as the main thread. The action runs on that same thread.
    Handler().postDelayed({ r() }, delay)
}

/**
 * Sets the background tint of the view.
 */
fun View.setBackgroundTint(color: Int?) {
    // From API 23, the background tint list is used, and null clears it. Older versions tint a
    // wrapped copy of the background drawable, which must be non-null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (color == null) {
            ViewCompat.setBackgroundTintList(this, null)
        } else {
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
        }
    } else {
        val wrappedDrawable = DrawableCompat.wrap(background)
        if (color == null) {
            wrappedDrawable.clearColorFilter()
        } else {
            DrawableCompat.setTint(wrappedDrawable, color)
        }
    }
}

/**
 * Sets the height of the view.
 */
fun View.setLayoutHeight(height: Int) {
    val params = layoutParams
    // The view must already have layout params. Reassigning them triggers a new layout pass.
    params.height = height
    layoutParams = params
}

/**
 * Tints the image of the ImageView with the given color.
 */
fun ImageView.setImageTint(color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}

/**
 * Adds a listener to the EditText to show a warning if the input is out of bounds.
 */
fun EditText.setInputLimitWarning(
    min: () -> Long,
    max: () -> Long,
    @ColorRes okColor: Int = R.color.pageText,
    afterChanged: (isInLimit: Boolean) -> Unit = {}
) {
    ViewUtils.onTextChanged(this) {
        val number = NumberFormatter.parseNumber(text.toString())
        // Both bounds are inclusive. They are re-read from the lambdas on every text change, so
        // the limits can move while the user types.
        val isInLimit = number >= min() && number <= max()
        val colorRes = if (isInLimit) okColor else R.color.negativeColor
        // The color resource is resolved through ActivityProvider, not this view's context.
        setTextColor(ActivityProvider.getColor2(colorRes))
        afterChanged(isInLimit)
    }
}

/**
 * Applies the number formatting of NumberFormatter to the EditText.
 */
fun EditText?.applyNumberFormat() {
    NumberFormatter.bindNumberFormatting(this)
}

/**
 * Sets a drawable to the left of the TextView.
 */
fun TextView.setLeftDrawable(@DrawableRes drawableRes: Int) {
    setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)
}

/**
 * Sets an OnClickListener on a list of views.
 */
fun List<View>.setClickListeners(l: View.OnClickListener) {
    for (view in this) {
        view.setOnClickListener(l)
    }
}

/**
 * Styles the RadioButton to display a checked icon.
 */
@SuppressLint("ResourceType")
fun RadioButton.styleRadioButton() {
    // Takes the theme's single-choice indicator drawable and shows it on the right side.
    val checkedIcon = context.theme.obtainStyledAttributes(
        intArrayOf(android.R.attr.listChoiceIndicatorSingle)
    ).getDrawable(0)
    this.setCompoundDrawablesWithIntrinsicBounds(null, null, checkedIcon, null)
    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    params.setMargins(0, ViewUtils.dpToPx(15), 0, 0)
    this.layoutParams = params
    this.typeface = ViewUtils.getTypeface(context)
    // An empty StateListDrawable removes the default radio circle, so only the right-hand
    // indicator is shown.
    this.buttonDrawable = StateListDrawable()
    this.background = null
}

/**
 * Applies sorting indicators to a list of TextViews.
 */
fun List<TextView>.setSortListeners(onSelect: (sortButton: TextView, sortKey: String) -> Unit) {
    for (item in this) {
        item.setOnClickListener { view ->
            item.tag = if (item.tag == null || item.tag == 0) 1 else 0
            for (exItem in this) {
                // Every other header is reset to 0, so its next click starts again at ascending.
                // Only the clicked one keeps an icon.
                if (exItem != view) exItem.tag = 0
                exItem.updateSortIcon(exItem == view, item.tag as Int?)
            }
            // The tag is 0 or 1 here. 0 maps to "desc" and 1 maps to "asc".
            val sort = if (view.tag == 0) "desc" else "asc"
            onSelect(view as TextView, sort)
        }
    }
}

/**
 * Sets the size of a dialog as a percentage of the screen width and height.
 */
fun Dialog.setDialogSizePercent(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
    // Non-negative values are percentages of the screen size, so 80 on a 1080px-wide screen gives
    // 864px. Negative values such as WRAP_CONTENT (-2) or MATCH_PARENT (-1) pass through unchanged
    // as layout constants.
    val w = if (width >= 0) context.resources.displayMetrics.widthPixels * (width / 100f) else width
    val h = if (height >= 0) context.resources.displayMetrics.heightPixels * (height / 100f) else height
    window?.setLayout(w.toInt(), h.toInt())
}

/**
 * Shows the sort arrow on the selected TextView and clears it otherwise.
 */
fun TextView.updateSortIcon(isSelected: Boolean, curState: Int?) {
    if (!isSelected) {
        setLeftDrawable(0)
    } else {
        // A state of 0 (descending) shows the up arrow. Any other state, including null, shows the
        // down arrow.
        val drawableRes = if (curState == 0) R.drawable.icon_arrow_up_black else R.drawable.icon_arrow_down_black
        setLeftDrawable(drawableRes)
    }
}

/**
 * Uses a spinning progress drawable as the placeholder of the request.
 */
fun RequestBuilder<Drawable>.withLoadingPlaceholder(context: Context): RequestBuilder<Drawable> {
    return apply(
        RequestOptions().placeholder(
            CircularProgressDrawable(context).apply {
                // Both values are applied before start(), so the spinner draws with them from its
                // first frame.
                strokeWidth = 5f
                centerRadius = 30f
                start()
            }
        )
    )
}

/**
 * Displays a toast with a resource message.
 */
fun Context.showToast(@StringRes messageRes: Int) {
    AlertManager.showResToast(this, messageRes)
}

/**
 * Displays a toast with a string message.
 */
fun Context.showToastMessage(message: String) {
    AlertManager.showToast(this, message)
}

/**
 * Animates the background color of the view.
 */
fun View.animateBackgroundColor(fromColor: Int, toColor: Int, duration: Long) {
    // Relies on the view's setBackgroundColor setter through the "backgroundColor" property name.
    // ArgbEvaluator blends the colors per channel.
    ObjectAnimator.ofObject(this, "backgroundColor", ArgbEvaluator(), fromColor, toColor).apply {
        this.duration = duration
        start()
    }
}

/**
 * Sets the text and a drawable on the TextView.
 */
fun TextView.setTextWithIcon(text: String, @DrawableRes iconRes: Int) {
    // Four spaces are appended, and the image span covers only the last one. This leaves a
    // three-space gap before the icon, and the text itself is never covered.
    val iconTextString = text + ("    ")
    val index = iconTextString.length
    val imageSpan = ImageSpan(this.context, iconRes, ImageSpan.ALIGN_BOTTOM)
    val stringBuilder = SpannableStringBuilder(iconTextString)
    // The range [index - 1, index) is exactly the final appended space.
    stringBuilder.setSpan(imageSpan, index - 1, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = stringBuilder
}

/**
 * Animates the background tint color of the view.
 */
fun View.animateBackgroundTintColor(fromColor: Int, toColor: Int, duration: Long) {
    // Below API 23, no animation runs and the tint jumps straight to the final color.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        setBackgroundTint(toColor)
        return
    }
    val colorAnimation = ValueAnimator.ofInt(fromColor, toColor)
    colorAnimation.duration = duration
    colorAnimation.interpolator = DecelerateInterpolator(1.0f)
    // ArgbEvaluator blends each color channel separately. Plain integer interpolation between two
    // packed colors would pass through unrelated hues.
    colorAnimation.setEvaluator(ArgbEvaluator())
    colorAnimation.addUpdateListener { animation: ValueAnimator ->
        setBackgroundTint(animation.animatedValue as Int)
    }
    colorAnimation.start()
}

/**
 * Shows a date picker dialog.
 */
fun Activity.showDatePicker(currentDate: CalendarDate = CalendarDate(), onSelect: (date: CalendarDate) -> Unit): DatePickerDialog {
    // Today is passed as the maximum date, so future dates cannot be picked.
    val dpp = createDatePicker(currentDate, null, CalendarDate(), onSelect)
    return showDatePickerDialog(dpp)
}

/**
 * Translates a point to another view.
 */
fun Point.translatePoint(fromView: View, toView: View): Point {
    val fromLocation = IntArray(2)
    val toLocation = IntArray(2)
    fromView.getLocationOnScreen(fromLocation)
    toView.getLocationOnScreen(toLocation)
    return Point(
        fromLocation[0] - toLocation[0] + x,
        fromLocation[1] - toLocation[1] + y
    )
}

/**
 * Shows a simple date picker dialog.
 */
fun Activity.showDatePickerSimple(currentDate: CalendarDate = CalendarDate(), onSelect: (date: CalendarDate) -> Unit): DatePickerDialog {
    // No minimum or maximum date is applied.
    val dpp = createDatePicker(currentDate, null, null, onSelect)
    return showDatePickerDialog(dpp)
}

/**
 * Shows a date picker dialog with a minimum date.
 */
fun Activity.showDatePickerWithMinDate(onSelect: (date: CalendarDate) -> Unit): DatePickerDialog {
    // Today is passed as the minimum date, so past dates cannot be picked.
    val dpp = createDatePicker(CalendarDate(), CalendarDate(), null, onSelect)
    return showDatePickerDialog(dpp)
}

/**
 * Shows a circle showcase.
 */
fun Activity.showCircleShowcase(
    view: View,
    @StringRes text: Int,
    showId: String,
    onDismiss: () -> Unit = {}
): Showcase = showShowcase(view, text, showId, ShowcaseShape.CIRCLE, onDismiss)

/**
 * Sets a loading adapter for the RecyclerView.
 */
fun RecyclerView.setLoadingAdapter() {
    // An existing layout manager is kept. A linear one is added only when none is set.
    if (layoutManager == null) {
        layoutManager = LinearLayoutManager(context)
    }
    val loadingAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoadingViewHolder {
            // The loading layout is inflated without attaching it to the parent.
            return LoadingViewHolder(parent.inflateLayout(R.layout.layout_loading))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemCount(): Int {
            // Always a single row showing the loading layout.
            return 1
        }

        inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
    adapter = loadingAdapter
}

/**
 * Shows a showcase in a fragment.
 */
fun Fragment.showShowcaseInFragment(
    view: View,
    @StringRes text: Int,
    id: String? = null,
    shape: ShowcaseShape = ShowcaseShape.ROUNDED_RECTANGLE,
    onDismiss: () -> Unit = {},
    onSkipped: () -> Unit = {}
) = activity?.showShowcase(view, text, id, shape, onDismiss, onSkipped)

/**
 * Creates a date picker dialog.
 */
fun Activity.createDatePicker(
    currentDate: CalendarDate = CalendarDate(),
    minDate: CalendarDate? = null,
    maxDate: CalendarDate? = null,
    onSelect: (date: CalendarDate) -> Unit = {}
): DatePickerDialog {
    return DatePickerDialog.newInstance(
        null,
        currentDate.getYear(),
        currentDate.getMonth(),
        currentDate.getDay()
    ).apply {
        // The picker's year, month and day are passed unchanged into a fresh CalendarDate.
        this.setOnDateSetListener { view, year, month, day ->
            val date = CalendarDate().apply { setDate(year, month, day) }
            return@setOnDateSetListener onSelect(date)
        }
        minDate?.let { this.setMinDate(it) }
        maxDate?.let { this.setMaxDate(it) }
        // Follows the current night-mode setting of this activity's configuration.
        setThemeDark(isDarkMode())
    }
}

/**
 * Shows a date picker dialog with a maximum date.
 */
fun Activity.showDatePickerWithMaxDate(onSelect: (date: CalendarDate) -> Unit): DatePickerDialog {
    // Today is the upper bound here as well.
    val dpp = createDatePicker(CalendarDate(), null, CalendarDate(), onSelect)
    return showDatePickerDialog(dpp)
}

/**
 * Shows a top sheet dialog.
 */
fun Context.showTopSheet(view: View, durationMillis: Long = -1L, isCancelable: Boolean = true): Dialog {
    return TopSheetDialog(this, isCancelable).apply {
        setContentView(view)
        show()
        // A zero or negative duration, including the default -1, leaves the dialog open until it
        // is dismissed another way.
        if (durationMillis > 0) {
            dismissAfterDelay(durationMillis)
        }
    }
}

/**
 * Shows a showcase.
 */
fun Activity.showShowcase(
    view: View,
    @StringRes text: Int,
    id: String? = null,
    shape: ShowcaseShape = ShowcaseShape.ROUNDED_RECTANGLE,
    onDismiss: () -> Unit = {},
    onSkipped: () -> Unit = {}
): Showcase {
    return Showcase.Builder(this)
        .setTarget(view)
        .setShape(shape)
        .setBackgroundColor(ActivityProvider.getColor2(R.color.showcaseBackground))
        .setContentText(FontSpanHelper.buildFontText(this, text))
        .setSpacing(20, 2)
        .setDismissOnTouch()
        .setListener(object : StringCallback {
            override fun onResult(result: String) {
                onDismiss.invoke()
            }

            override fun onError(error: String) {
                onSkipped.invoke()
            }
        }).apply {
            // Enter and exit animations are switched off on API 18 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setEnterAnimation(null)
                setExitAnimation(null)
            }
            // A show id is set only when one is given.
            id?.let { setShowId(id) }
        }.show()
}

/**
 * Fades in the view.
 */
fun View.fadeIn() {
    // Alpha is zeroed before the view becomes visible, so it never flashes at full opacity.
    alpha = 0f
    show()
    animate().alpha(1f).setDuration(300).start()
}

/**
 * Toggles the visibility of the view.
 */
fun View.toggleVisibility() {
    // A view that is INVISIBLE or GONE becomes VISIBLE, and a VISIBLE view becomes GONE.
    setVisibilityState(!(visibility == View.VISIBLE))
}

/**
 * Shows a circle showcase.
 */
fun Fragment.showCircleShowcase(
    view: View,
    @StringRes text: Int,
    showId: String,
    onDismiss: () -> Unit = {}
) = activity?.showShowcase(view, text, showId, ShowcaseShape.CIRCLE, onDismiss)

/**
 * Shows the view.
 */
fun View.show() {
    setVisibilityState(true)
}

/**
 * Sets the visibility of the view.
 */
fun View.setVisibilityState(visible: Boolean, setGone: Boolean = true) {
    // When hidden, the view is GONE by default and takes no space. Pass setGone = false to keep
    // its space with INVISIBLE.
    visibility = if (visible) View.VISIBLE else if (setGone) View.GONE else View.INVISIBLE
}

/**
 * Dismisses the dialog after a delay.
 */
fun Dialog.dismissAfterDelay(delayMillis: Long = 700L) {
    // Uses the calling thread's Looper, the same as postDelayed2.
    Handler().postDelayed({
        // A dialog without an owner activity counts as still shown. With an owner, a finishing
        // activity blocks the dismiss.
        val isShown = ownerActivity?.isFinishing?.not() ?: true
        if (isShown && isShowing) {
            dismiss()
        }
    }, delayMillis)
}

/**
 * Runs the action when the showcase sequence reports a dismiss.
 */
fun ShowcaseSequence.setOnDismissAction(action: () -> Unit) {
    setDismissCallback(object : DismissCallback {
        override fun onDismiss() {
            action.invoke()
        }
    })
}

/** Places the dialog's window at [gravity] (e.g. a bottom sheet-like dialog at Gravity.BOTTOM). */
fun Dialog.setGravity(gravity: Int) {
    window?.setGravity(gravity)
}

/** Empties the list shown, until a new adapter is set. */
fun RecyclerView.clearList() {
    adapter = null
}

/**
 * Keeps the number typed in the field at most [max]; a number under [min] is raised to it when the
 * field loses focus. [onRangeCheck] gets each new number.
 */
fun EditText.setValueRange(min: () -> Long, max: () -> Long, onRangeCheck: ((Long) -> Unit)? = null) {
    doAfterTextChanged { text ->
        val value = text.parseAmount()
        if (value > max()) {
            setText(max().toString())
            setSelection(length())
            return@doAfterTextChanged
        }
        onRangeCheck?.invoke(value)
    }
    setOnFocusChangeListener { _, hasFocus ->
        if (!hasFocus && text.isNotEmpty() && text.parseAmount() < min()) setText(min().toString())
    }
}

/** Shows [view] in a sheet at the bottom of the screen, closed after [durationMillis] when that is above zero. */
fun Context.showBottomSheet(view: View, durationMillis: Long = -1L): Dialog {
    return com.google.android.material.bottomsheet.BottomSheetDialog(this).apply {
        setContentView(view)
        show()
        if (durationMillis > 0) dismissAfterDelay(durationMillis)
    }
}

@JvmName("showBottomSheetOn")
fun showBottomSheet(context: Context, view: View, durationMillis: Long): Dialog = context.showBottomSheet(view, durationMillis)

/** Picks a day on Gregorian wheels, up to today; the day chosen is handed on as a Jalali calendar. */
fun Activity.showGregorianDatePicker(onSelect: (date: CalendarDate) -> Unit): DatePickerDialog {
    val dpp = createDatePicker(CalendarDate(), null, CalendarDate(), onSelect).apply { gregorian = true }
    return showDatePickerDialog(dpp)
}
