package co.dalvevel.ekyc.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Reads a captured picture; null when there is none. */
object BitmapDecoder {
    @JvmStatic
    fun decode(file: File): Bitmap? = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
}
