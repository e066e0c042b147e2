/*
 * Inflates a given layout into itself and, on every measure pass, tells registered listeners
 * whether the offered height is at least 200 dp short of the screen height. Listeners are called
 * before the layout itself is measured and once per pass, so they can hear the same state many
 * times in a row.
 */
package widget.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import util.ViewUtils

class ResizeAwareLayout(context: Context, layoutId: Int) : RelativeLayout(context){
    private val listeners = ArrayList<ResizeListener>()
    init{
        setInflater(layoutId)
    }
    private fun setInflater(layoutId: Int){
        val i = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        i.inflate(layoutId, this)
    }

    fun notifyHidden(){
        for (listener in listeners){
            listener.onVisibilityChanged(false)
        }
    }

    fun notifyShown(){
        for (listener in listeners){
            listener.onVisibilityChanged(true)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        // A height below screen height minus 200 dp reports true; an equal or larger height
        // reports false.
        if (h < ViewUtils.screenHeight() - ViewUtils.dpToPx(200)) {
            notifyShown()
        }else{
            notifyHidden()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun addListener(listener: ResizeListener){
        listeners.add(listener)
    }

    interface ResizeListener {
        fun onVisibilityChanged(visible: Boolean)
    }
}
