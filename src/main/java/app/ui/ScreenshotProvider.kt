/*
 * Draws page content off screen into a PNG and offers it through the system share sheet. An
 * implementer's takeScreenshot calls captureScreenshot with a block that fills the vertical
 * layout, typically with the rows getVisibleRange selects. The layout is then measured at screen
 * width, drawn into a bitmap, written to the cache and shared through a FileProvider URI.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/** A page that can share a picture of what it lists: the page fills a vertical layout, which is drawn and shared. */
interface ScreenshotProvider {
    fun takeScreenshot()

    fun captureScreenshot(context: Context, slug: String?, content: suspend (LinearLayout) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
            content(layout)
            val width = context.resources.displayMetrics.widthPixels
            // The height is left unspecified so the layout grows to fit all its rows.
            layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            layout.layout(0, 0, width, layout.measuredHeight)
            // The bitmap is at least one pixel high, because createBitmap rejects a zero height
            // from empty content.
            val bitmap = Bitmap.createBitmap(width, maxOf(1, layout.measuredHeight), Bitmap.Config.ARGB_8888)
            layout.draw(Canvas(bitmap))
            // Using the same slug again overwrites the earlier file.
            val file = File(context.cacheDir, "screenshots/${slug ?: "screenshot"}.png")
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // This needs a FileProvider declared with the authority packageName plus .provider
            // that covers this cache folder.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets a context that is not an activity start the chooser.
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** The rows to draw: from the first visible one, at most [MAX_ROWS]. */
    fun getVisibleRange(firstVisiblePosition: Int, totalCellCount: Int): IntRange =
        if (totalCellCount <= firstVisiblePosition) IntRange.EMPTY
        else firstVisiblePosition until minOf(totalCellCount, firstVisiblePosition + MAX_ROWS)

    companion object {
        const val MAX_ROWS = 30
    }
}
