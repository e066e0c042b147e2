/*
 * Converts NV21 preview bytes to a Bitmap by compressing them to JPEG and decoding that JPEG, and
 * rotates bitmaps.
 */
package co.dalvevel.ekyc.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream

/** Turns the camera's preview frames (NV21) into bitmaps. */
object BitmapUtils {
    @JvmStatic
    fun toBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
        val jpeg = ByteArrayOutputStream()
        // The whole frame is compressed at quality 90, so the round trip is lossy; a 640x480 frame
        // uses the rect 0,0 to 640,480.
        YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, jpeg)
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
    }

    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
}
