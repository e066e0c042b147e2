/*
 * Handles bitmap files: shrinking an image file below a size limit, drawing a View into a bitmap
 * with a faded corner image, and saving a bitmap as PNG. compressImage finds the best JPEG quality
 * under the limit with compressToLimit and writes the result beside the source under a name from
 * getSmallImagePath. captureView renders off screen at screen width, so the view need not be
 * attached. Failures while writing files are swallowed: compressImage then returns the original
 * path and saveAsPng still returns a URI.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.view.View

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

object ImageUtils {
    /**
     * Returns the new file's path on success; on any exception, such as an unreadable file, it
     * returns imagePath unchanged.
     */
    fun compressImage(imagePath: String, maxSizeKb: Int): String {
        var output = imagePath
        try {
            val om = BitmapFactory.decodeFile(imagePath)
            val limited = compressToLimit(om, maxSizeKb)
            val fOut = FileOutputStream(File(getSmallImagePath(imagePath)))
            limited.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.flush()
            fOut.close()
            output = getSmallImagePath(imagePath)
        } catch (ignored: Exception) {
        }
        return output
    }

    // Binary search for the highest JPEG quality that fits in the size limit
    private fun compressToLimit(bitmap: Bitmap, kb: Int): Bitmap {
        // kb is in kilobytes: 200 gives a limit of 204800 bytes.
        val maxBytes = 1024 * kb
        var minQ = 5
        var maxQ = 70
        val bos = ByteArrayOutputStream()
        var data = ByteArray(0)
        // Example: the first try is q = 37; if it fits, the next is 54, otherwise 20. The loop
        // ends when minQ passes maxQ, with data holding the last encoding that fit.
        while (minQ <= maxQ) {
            val q = (minQ + maxQ) / 2
            bos.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, bos)
            val temp = bos.toByteArray()
            if (temp.size > maxBytes) {
                maxQ = q - 1
            } else {
                minQ = q + 1
                data = temp
            }
        }

        // The chosen bytes are decoded back to a Bitmap, which compressImage then writes out again
        // as JPEG.
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }

    fun captureView(view: View, imageRes: Int? = null, alpha: Float = 0.6f): Bitmap {
        val displayMetrics = view.context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels

        // Measure the view to ensure it has dimensions
        val widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY)
        // UNSPECIFIED lets the view pick its own full height, so a long view is captured whole,
        // not cut at the screen.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)

        // Create a Bitmap with the view's dimensions
        val bitmap = Bitmap.createBitmap(screenWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)

        // Create a Canvas to draw on the bitmap
        val canvas = Canvas(bitmap)

        // Layout the view
        view.layout(0, 0, screenWidth, view.measuredHeight)

        // Draw the view onto the Canvas
        // Ensure that the view's background is drawn first
        val backgroundDrawable = view.background
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas)
        }


        // Draw the view onto the Canvas (this will include its descendants)
        view.draw(canvas)

        // The overlay image comes from the imageRes drawable and is scaled before drawing.
        val overlayBitmap = BitmapFactory.decodeResource(view.context.resources, imageRes?:0)
        val matrix: Matrix = Matrix()
        // An overlay taller than the capture is cut to a tenth, otherwise to a quarter: a 400 px
        // image over a 2000 px capture becomes 100 px high.
        val scaleFactor: Float = if (overlayBitmap.height > bitmap.height) 0.1f else 0.25f
        matrix.postScale(scaleFactor, scaleFactor)

        val scaleBitmap: Bitmap = Bitmap.createBitmap(
            overlayBitmap,
            0,
            0,
            overlayBitmap.width,
            overlayBitmap.height,
            matrix,
            false
        )

        // Only the scaled copy is used from here on, so the source bitmap's memory is freed.
        overlayBitmap.recycle()

        // Puts the overlay's bottom-right corner 50 px in from the capture's right and bottom
        // edges.
        val xCoord: Float = ((bitmap.width - scaleBitmap.width) - 50).toFloat()
        val yCoord: Float = (bitmap.height - scaleBitmap.height - 50).toFloat()

        val paint: Paint = Paint().also {
            // Paint alpha runs 0 to 255: the default 0.6 gives 153.
            it.alpha = (alpha * 255).toInt()
        }
        canvas.drawBitmap(
            scaleBitmap,
            xCoord,
            yCoord,
            paint
        )

        scaleBitmap.recycle()

        return bitmap
    }

    /**
     * Inserts "_small" before a final .png, .jpg or .jpeg: "/x/photo.jpg" becomes
     * "/x/photo_small.jpg". The test uses the first match, so it passes only when that first match
     * ends the path; any other path comes back unchanged, and compressImage then writes over the
     * source.
     */
    private fun getSmallImagePath(image: String): String {
        return if (image.indexOf(".png") == image.length - 4) image.replace(
            ".png",
            "_small.png"
        ) else if (image.indexOf(".jpg") == image.length - 4) image.replace(
            ".jpg",
            "_small.jpg"
        ) else if (image.indexOf(".jpeg") == image.length - 5) image.replace(
            ".jpeg",
            "_small.jpeg"
        ) else image
    }

    /**
     * Creates any missing parent folders first; any error during the write is ignored and the URI
     * for filePath is still returned.
     */
    fun saveAsPng(bitmap: Bitmap, filePath: String): Uri {
        val file = File(filePath)
        val folder = file.getParentFile()
        try {
            folder!!.mkdirs()
            val out = FileOutputStream(filePath)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
        } catch (ignored: Exception) {
        }

        return FileUriUtils.getFileUri(File(filePath), true)
    }
}
