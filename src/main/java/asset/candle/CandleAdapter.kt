/*
 * Feeds a RecyclerView with candle items, each a value and a color, which can be framed at both
 * ends by placeholder items. A negative value marks a placeholder: getItemViewType gives it type 0
 * and the space layout, while real values get type 1 and the candle layout. resolveValueAt maps a
 * placeholder back to the real value at that end. Every bind also starts a short vibration.
 */
package asset.candle

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.media.ActivityProvider
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.inflateLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CandleAdapter(
    private var items: List<CandleItem>
) : RecyclerView.Adapter<CandleAdapter.CandleViewHolder>() {

    /**
     * A negative value doubles as the placeholder marker, and color -1 asks the view holder for an
     * outlined background instead of a fill.
     */
    data class CandleItem(val value: Long, val color: Int)

    /**
     * Guards addPadding so padding is added at most once for each adapter.
     */
    private var padded = false
    /**
     * Holds the latest vibration coroutine, so the next bind can cancel it.
     */
    private var job: Job? = null
    /**
     * Looked up once, when the adapter is created; if no activity exists then, it stays null and
     * binds never vibrate.
     */
    private var vibrator: Vibrator? =
        ActivityProvider.activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    fun addPadding(count: Int) {
        if (padded) return
        padded = true

        // Placeholder items: -1 marks leading padding, -2 marks trailing padding
        val startPadding = MutableList(count) { CandleItem(-1, 0) }
        val endPadding = MutableList(count) { CandleItem(-2, 0) }

        // Works on a copy of the list; with count 2 and items [a, b] the result is [-1, -1, a, b,
        // -2, -2].
        val newItems = items.toMutableList()
        newItems.addAll(0, startPadding)
        newItems.addAll(newItems.size, endPadding)
        items = newItems

        notifyItemRangeInserted(0, count)
        // With count 3 and 10 real items the list holds 16, so the trailing padding is inserted at
        // index 13.
        notifyItemRangeInserted(items.size - count, count)
    }

    // Padding positions resolve to the first (leading) or last (trailing) real value
    fun resolveValueAt(position: Int): Long {
        var value = items[position].value
        if (value == -1L) {
            // first throws NoSuchElementException when no item has a value of zero or more, so
            // this needs at least one real item.
            value = items.first { it.value >= 0 }.value
        } else if (value == -2L) {
            value = items.last { it.value >= 0 }.value
        }

        return value
    }

    override fun onBindViewHolder(holder: CandleViewHolder, position: Int) {
        holder.bind(items[position])

        // Binds come in quick bursts while scrolling, so only the most recent vibration job is
        // kept.
        job?.cancel()
        // A fresh scope on Dispatchers.Default keeps the vibrate call off the main thread.
        job = CoroutineScope(Dispatchers.Default).launch {
            // VibrationEffect exists from API 26; older devices use the deprecated duration
            // overload, and both vibrate for 20 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(
                    VibrationEffect.createOneShot(
                        20, VibrationEffect.DEFAULT_AMPLITUDE
                    )
                );
            } else {
                vibrator?.vibrate(20)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CandleViewHolder =
        if (viewType == 1) {
            CandleViewHolder(parent.inflateLayout(R.layout.layout_asset_candle_item))
        } else {
            CandleViewHolder(parent.inflateLayout(R.layout.layout_asset_candle_space_item))
        }

    override fun getItemCount(): Int = items.size

    /**
     * Any negative value counts as spacing, not only -1 and -2.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].value < 0L) 0 else 1

    fun updateColor(value: Long, newColor: Int) {
        // Items are matched by value, so when values repeat only the first match is recolored.
        val index = items.indexOfFirst { it.value == value }
        // When the value is absent or the color is already the same, items is left untouched;
        // otherwise a new list replaces it.
        if (index >= 0 && items[index].color != newColor) {
            val updated = items.toMutableList()
            updated[index] = CandleItem(value, newColor)
            items = updated
        }
    }

    class CandleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: CandleItem) {
            // Space items get no background and no tag.
            if (itemViewType == 1) {
                if (item.color == -1) {
                    itemView.setBackgroundResource(R.drawable.shape_rect_stroke_narrow)
                } else {
                    itemView.setBackgroundColor(item.color)
                }

                itemView.tag = item.value
            }
        }
    }
}
