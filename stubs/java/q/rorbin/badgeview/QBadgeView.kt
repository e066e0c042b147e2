// Stand-in for q.rorbin:badgeview (not served): draws a small round badge with its text on the
// overlay of the target view, at the chosen corner; a null text hides it.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View

class QBadgeView(context: Context) : View(context), Badge {
    private val density = context.resources.displayMetrics.density
    private var text: String? = null
    private var gravity = Gravity.END or Gravity.TOP
    private var offsetX = 0f
    private var offsetY = 0f
    private var target: View? = null
    private val drawable = BadgeDrawable()

    override fun setBadgeText(text: String?): Badge = apply {
        this.text = text
        target?.invalidate()
    }

    override fun setBadgeGravity(gravity: Int): Badge = apply { this.gravity = gravity }

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge = apply {
        val scale = if (isDpValue) density else 1f
        this.offsetX = offsetX * scale
        this.offsetY = offsetY * scale
    }

    override fun bindTarget(target: View): Badge = apply {
        this.target?.overlay?.remove(drawable)
        this.target = target
        target.overlay.add(drawable)
        target.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> drawable.setBounds(0, 0, v.width, v.height) }
        drawable.setBounds(0, 0, target.width, target.height)
    }

    private inner class BadgeDrawable : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
        private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 10 * density
        }

        override fun draw(canvas: Canvas) {
            val value = text ?: return
            val radius = 8 * density
            val b = bounds
            // Only corners here: any horizontal gravity but left draws at the right, and any
            // vertical gravity but bottom draws at the top. The library can also centre the badge.
            val cx = if (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT)
                b.left + radius + offsetX else b.right - radius - offsetX
            val cy = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) b.bottom - radius - offsetY else b.top + radius + offsetY
            canvas.drawCircle(cx, cy, radius, circle)
            canvas.drawText(value, cx, cy - (label.descent() + label.ascent()) / 2, label)
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
