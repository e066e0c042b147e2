// Stand-in for com.github.vivchar:ViewPagerIndicator (not served): one dot per page of the pager,
// the current page's dot drawn darker, with only the members the app calls.
package com.github.vivchar.viewpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class ViewPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var selected = 0

    fun setupWithViewPager(pager: ViewPager) {
        count = pager.adapter?.count ?: 0
        selected = pager.currentItem
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selected = position
                invalidate()
            }
        })
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension((count * 16 * density).toInt(), (16 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until count) {
            paint.color = if (i == selected) 0xFF37474F.toInt() else 0xFFB0BEC5.toInt()
            canvas.drawCircle((i * 16 + 8) * density, 8 * density, 4 * density, paint)
        }
    }
}
