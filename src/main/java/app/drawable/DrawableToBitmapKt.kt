/*
 * Renders a Drawable into a Bitmap of the requested size and config, reusing or scaling a
 * BitmapDrawable's own bitmap when possible.
 */
package app.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null,
): Bitmap {
    if (this is BitmapDrawable) {
        if (bitmap == null) {
            throw IllegalArgumentException("bitmap is null")
        }
        // A config mismatch falls through to the draw path so the result gets the requested
        // config; a same-size match returns the original bitmap itself.
        if (config == null || bitmap.config == config) {
            // Fast path
            if (width == bitmap.width && height == bitmap.height) return bitmap
            // Size does not match, so scale to the requested size
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
    // Bounds are saved and restored so drawing at the target size leaves the caller's layout
    // unchanged.
    val oldLeft = bounds.left
    val oldTop = bounds.top
    val oldRight = bounds.right
    val oldBottom = bounds.bottom
    // Width or height of -1, meaning no intrinsic size, makes this throw unless sizes are passed.
    val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    setBounds(oldLeft, oldTop, oldRight, oldBottom)
    return bitmap
}
