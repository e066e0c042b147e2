/*
 * Scrollable picker that lays item labels in a row or column inside a scroll view and snaps the
 * scroll to item boundaries. A self-reposting handler task runs every 3 ms. On each tick it first
 * checks whether the scroll rests on an item, selecting that item and notifying listeners once the
 * scroll stays there. It then eases the scroll toward either a requested target index or the
 * nearest boundary. Touch tracking pauses the free snapping while a finger drags, and the task
 * stops reposting after detachment.
 */
package widget.picker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.context.ViewIds
import com.cylaren.asatrader.R.layout as LayoutIds
import util.ViewUtils
import kotlin.math.abs

/**
 * Item i sits in the centre slot when the scroll offset equals i * itemSize, because spacers
 * before and after the items fill the remaining visible slots.
 */
@SuppressLint("ClickableViewAccessibility")
class ScrollPicker(context: Context, private val crossSize: Int, private val itemSize: Int, private val visibleItemCount: Int, private val horizontal: Boolean):
    LinearLayout(context){

    private var listeners: ArrayList<ItemSelectedListener>? = null
    private lateinit var pickerView: View
    private lateinit var itemsLayout: LinearLayout
    private lateinit var scrollView: FrameLayout
    private var itemViews: ArrayList<TextView>? = null
    private lateinit var scrollTask: Runnable
    private lateinit var taskHandler: Handler
    private var selectedIndex = 0
    private var detached = false
    private var touching = false
    /**
     * When true and a target is set, each tick jumps straight to the target instead of easing
     * toward it.
     */
    private var snapPending = false
    /**
     * -1 means no requested item; any other value overrides nearest-boundary snapping and keeps
     * snapping active even while touching.
     */
    private var targetIndex = -1
    /**
     * The index the scroll last rested on, plus a tick count where -1 means counting is finished
     * or has not started.
     */
    private var candidateIndex = -1
    private var stableCount = -1
    private var textSize = 14f
    /**
     * This value is replaced by Color.BLACK in inflateLayout during setup.
     */
    private var textColor = -0xdfdfe0
    private var normalTypeface: Typeface = ViewUtils.getTypeface(this.context)
    private var boldTypeface: Typeface = ViewUtils.getBoldTypeface(this.context)
    init{
        setup()
    }

    fun addItem(text: String){
        val tv = TextView(this.context)
        tv.text = text
        tv.setSingleLine()
        tv.textSize = textSize
        tv.typeface = normalTypeface
        tv.setTextColor(textColor)
        tv.gravity = Gravity.CENTER
        tv.ellipsize = TextUtils.TruncateAt.END
        applyItemSize(tv, itemSize)
        // The index is captured when the label is created, so a click targets this label's
        // position; setItems rebuilds all labels so these indices stay in step.
        val index = itemViews!!.size
        tv.setOnClickListener { setTargetIndex(index) }
        itemViews!!.add(tv)
        itemsLayout.addView(tv)
    }

    /**
     * Every entry must be non-null; resetting the candidate and the count makes the new list need
     * a fresh rest before anything is selected.
     */
    fun setItems(items: ArrayList<String?>){
        itemViews!!.clear()
        itemsLayout.removeAllViews()
        candidateIndex = -1
        stableCount = -1
        for (item in items){
            addItem(item!!)
        }
    }

    fun addSelectionListener(listener: ItemSelectedListener){
        if (listeners == null)listeners = arrayListOf()
        listeners!!.add(listener)
    }

    fun snapIfNeeded(){
        // A finger drag without a requested target is left alone; otherwise selection is checked
        // before the scroll is moved.
        if (!touching || targetIndex != -1) {
            updateSelectedFromScroll()
            snapToTarget()
        }
    }

    // An item is selected once the scroll has rested on it for 15 consecutive ticks
    fun updateSelectedFromScroll(){
        val scroll = getScroll()
        val base = scroll - scroll % itemSize
        var index = -1
        // Being within 2 px of a boundary counts as resting: with itemSize 40, scroll 81 gives
        // base 80 and index 2, scroll 119 gives next 120 and index 3, and scroll 100 matches
        // neither and leaves the count untouched.
        if (abs(scroll - base) <= 2) index = base / itemSize
        val next = base + itemSize
        if (abs(scroll - next) <= 2) index = next / itemSize
        if (index == -1) return
        if (candidateIndex != index) {
            candidateIndex = index
            stableCount = 0
        }
        // A new candidate starts at 0 and is raised to 1 in the same call, so this branch fires on
        // the 16th consecutive call at the same index. Setting the count to -1 then stops repeat
        // notifications until the index changes.
        if (stableCount == 15){
            stableCount = -1
            setSelectedItem(index)
            if (listeners != null){
                for (listener in listeners!!){
                    listener.onItemSelected(index)
                }
            }
        }
        if (stableCount != -1) stableCount++
    }

    fun setup(){
        inflateLayout()
        // Returning false lets the scroll view still handle the touch; only MOVE sets touching and
        // only UP clears it.
        scrollView.setOnTouchListener { _, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_MOVE) touching = true
            if (event.action == MotionEvent.ACTION_UP) touching = false
            false
        }
        // itemViews is created after inflateLayout, so the text setters called there only store
        // their values.
        itemViews = arrayListOf()
        startScrollTask()
    }

    fun inflateLayout(){
        setTextSize(14f)
        setTextColor(Color.BLACK)
        pickerView = ViewUtils.inflate(context, if (horizontal) LayoutIds.layout_picker_view_horizontal else LayoutIds.layout_picker_view_vertical)
        applyItemSize(pickerView, itemSize * visibleItemCount)
        itemsLayout = pickerView.findViewById(ViewIds.mainLayout)
        scrollView = pickerView.findViewById(ViewIds.scrollView)
        scrollView.isHorizontalScrollBarEnabled = false
        scrollView.isVerticalScrollBarEnabled = false
        // Leading spacers get (n-1)/2 item sizes and trailing ones n/2. With 5 visible items both
        // get 2; with 4, the leading ones get 1 and the trailing ones 2.
        applyItemSize(pickerView.findViewById(ViewIds.topSpace), itemSize * ((visibleItemCount - 1) / 2))
        applyItemSize(pickerView.findViewById(ViewIds.topGlassSpaceLayout), itemSize * ((visibleItemCount - 1) / 2))
        applyItemSize(pickerView.findViewById(ViewIds.bottomSpace), itemSize * (visibleItemCount / 2))
        applyItemSize(pickerView.findViewById(ViewIds.bottomGlassSpaceLayout), itemSize * (visibleItemCount / 2))
        setPadding(0, 0, 0, 0)
        addView(pickerView)
    }

    fun setTargetIndex(index: Int){
        // Clearing candidateIndex restarts the rest count, so an earlier partial count cannot
        // select an item.
        targetIndex = index
        snapPending = false
        candidateIndex = -1
    }

    fun setTargetIndexAndSnap(index: Int){
        targetIndex = index
        snapPending = true
        candidateIndex = -1
    }

    fun snapToTarget(){
        val scroll = getScroll()
        val target: Int
        if (targetIndex != -1){
            target = targetIndex * itemSize
            if (snapPending){
                // snapPending stays true until setSelectedItem reaches the target, so every tick
                // reapplies this jump until then.
                setScroll(target)
                return
            }
        }else{
            // Nearest boundary: with itemSize 40, scroll 95 has remainder 15 against 25 and goes
            // to 80, and scroll 105 goes to 120; a tie at remainder 20 rounds up.
            target = if (scroll % itemSize < itemSize - scroll % itemSize) {
                scroll - scroll % itemSize
            } else {
                scroll - scroll % itemSize + itemSize
            }
        }
        // Moves halfway each tick until within 1 px: from 95 toward 80 it goes to 87, 83, 81 and
        // stops, and the 2 px tolerance in updateSelectedFromScroll then accepts this as resting
        // on item 2.
        if (abs(scroll - target) > 1) setScroll((scroll + target) / 2)
    }

    override fun onDetachedFromWindow(){
        // The ticking task checks this flag and stops reposting itself once it is set.
        detached = true
        super.onDetachedFromWindow()
    }

    fun applyItemSize(view: View, size: Int){
        if (horizontal){
            // The scroll axis gets the given size and the other axis gets crossSize.
            view.layoutParams = LayoutParams(size, crossSize)
        }else{
            view.layoutParams = LayoutParams(crossSize, size)
        }
    }

    fun startScrollTask(){
        // Handler() binds to the looper of the thread that builds the picker, and that thread runs
        // every tick.
        taskHandler = Handler()
        scrollTask = Runnable {
            snapIfNeeded()
            if (!detached) taskHandler.postDelayed(scrollTask, 3)
        }
        taskHandler.post(scrollTask)
    }

    // The glass overlays get a shifted variant of the background colour
    override fun setBackgroundColor(color: Int){
        pickerView.setBackgroundColor(color)
        val v = pickerView.findViewById<FrameLayout>(ViewIds.topGlassSpaceLayout)
        v.setBackgroundColor(color - -0x1000000 - 0x56000000)
        pickerView.findViewById<FrameLayout>(ViewIds.bottomGlassSpaceLayout).setBackgroundColor(color - -0x1000000 - 0x56000000)
    }

    fun setBoldTextFont(typeface: Typeface){
        // Only the currently selected label is refreshed; other labels get the bold face when they
        // are selected later.
        boldTypeface = typeface
        if (itemViews == null) return
        if (selectedIndex < itemViews!!.size) {
            itemViews!![selectedIndex].typeface = typeface
        }
    }

    fun setSelectedItem(index: Int){
        // All labels go back to normal before the new one is bolded; an index beyond the list is
        // stored but bolds nothing.
        for (item in itemViews!!) {
            item.typeface = normalTypeface
        }
        selectedIndex = index
        if (index < itemViews!!.size) {
            itemViews!![selectedIndex].typeface = boldTypeface
        }
        // Reaching the requested item clears the target and any pending jump, which hands control
        // back to nearest-boundary snapping.
        if (targetIndex == selectedIndex){
            targetIndex = -1
            snapPending = false
        }
    }

    fun setTextColor(color: Int){
        // The stored value is used for labels added later; existing labels are updated only once
        // the list exists.
        textColor = color
        if (itemViews == null) return
        for (item in itemViews!!){
            item.setTextColor(color)
        }
    }

    fun setTextFont(typeface: Typeface){
        normalTypeface = typeface
        if (itemViews == null) return
        for (item in itemViews!!){
            item.typeface = typeface
        }
    }

    fun setTextSize(size: Float){
        textSize = size
        if (itemViews == null) return
        for (item in itemViews!!){
            item.textSize = size
        }
    }

    private fun getScroll(): Int{
        // The offset is read along the picker's axis only; setScroll always writes 0 to the other
        // axis.
        return if (horizontal) scrollView.scrollX else scrollView.scrollY
    }

    private fun setScroll(value: Int){
        scrollView.scrollTo(if (horizontal) value else 0, if (horizontal) 0 else value)
    }

    fun getSelectedItemIndex(): Int{
        return selectedIndex
    }

    interface ItemSelectedListener{
        fun onItemSelected(index: Int)
    }
}
