/*
 * ItemTouchHelper callback that lets RecyclerView items be dragged and forwards each accepted move
 * to an ItemMoveListener. Grid layouts may drag in all four directions, while other layouts drag
 * only vertically and declare start/end swipe flags. Long-press dragging and automatic swiping are
 * both off, so drags have to be started explicitly through ItemTouchHelper.startDrag. A move
 * between rows of different view types is refused before the listener is told.
 */
package ui.widgets

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemTouchCallback : ItemTouchHelper.Callback {
    /**
     * Receives every accepted move; set once by the constructor.
     */
    private lateinit var adapter: ItemMoveListener

    constructor(adapter: ItemMoveListener) : super() {
        this.adapter = adapter
    }

    interface ItemMoveListener {
        /**
         * The returned Boolean is not read by onMove.
         */
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    }

    override fun isLongPressDragEnabled(): Boolean {
        // Returning false means a drag only begins when code calls ItemTouchHelper.startDrag on a
        // view holder.
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        // With this false, the swipe flags from getMovementFlags only matter if a swipe is started
        // through startSwipe.
        return false
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Grid cells have neighbours on every side, so all four drag directions are allowed and
        // swiping gets no flags.
        return if (recyclerView.layoutManager is GridLayoutManager) {
            makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        } else {
            // Lists drag only up and down, and start/end are given as swipe directions.
            makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.START or ItemTouchHelper.END
            )
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Only items of the same view type may trade places; otherwise the move is refused.
        if (source.itemViewType != target.itemViewType) {
            return false
        }
        // Passes the adapter positions at the moment of the move; the listener is expected to
        // reorder its data and notify the adapter.
        adapter.onItemMove(source.adapterPosition, target.adapterPosition)
        // Reports the move as done regardless of what onItemMove returned.
        return true
    }

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
    }
}
