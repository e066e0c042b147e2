/*
 * Shows a list of market watches and lets the user delete them, open them for editing, add new
 * ones and reorder them by drag, then sends the changed order to the server. Data arrives through
 * getWatchList, is sorted by priority into marketWatches and copied into the shared
 * MarketWatchRepository.watchList, which serves as the last saved snapshot for reset and rollback.
 * The adapter holds the same ArrayList as the activity, so later changes are made in place with
 * clear, addAll or remove, followed by a notify call. Reordering flags the moved items, and
 * leaving order mode sends one priority request per flagged item, restoring the snapshot if the
 * batch is cancelled.
 */
package com.cylaren.trader.controller.marketwatch

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.daimajia.swipe.SwipeLayout
import app.ui.binding.ActivityMarketWatchesManagementBinding
import app.ui.binding.MarketWatchItemBinding
import app.media.DialogHelper
import app.dto.MarketPriorityQuery
import app.dto.MarketWatchDto as MarketWatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import app.network.FailureResult
import app.watch.MarketWatchRepository
import app.data.repository.ErrorLogger
import app.data.repository.RequestState
import com.google.gson.JsonObject
import ui.widgets.ItemTouchCallback
import java.util.Collections
import java.util.concurrent.CancellationException

@SuppressLint("NotifyDataSetChanged")
class MarketWatchesManagementPage : BaseActivity() {


    /**
     * Binds market watches to swipeable rows and applies drag moves to the list it was given. The
     * list is typed as List but is swapped in place, so it must be mutable at runtime; the
     * activity passes its ArrayList.
     */
    class AdapterListDrag(private val items: List<MarketWatch>) :
        RecyclerView.Adapter<AdapterListDrag.ItemViewHolder>(),
        ItemTouchCallback.ItemMoveListener {

        /**
         * Lets the page decide whether a touch on a row's drag handle starts an ItemTouchHelper
         * drag.
         */
        interface DragStartListener {
            fun onStartDrag(viewHolder: RecyclerView.ViewHolder?)
        }

        /**
         * Row actions are forwarded to the page. The delete call also passes the row's root view
         * so the page can close that row's swipe layout.
         */
        interface ItemActionListener {
            fun onDeleteRequested(marketWatchDto: MarketWatch, viewGroup: ViewGroup)
            fun onEditRequested(marketWatchDto: MarketWatch)
        }


        /**
         * Mirrors the page's order mode. It is read only in bind, so a change takes effect only
         * after every row is rebound.
         */
        var dragMode = false
        var dragListener: DragStartListener? = null
        var actionListener: ItemActionListener? = null

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): ItemViewHolder {

            val binding = MarketWatchItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )

            return ItemViewHolder(binding)

        }

        /**
         * Swaps the two entries in the backing list and flags both, so setPriority sends their new
         * index. Example: a move from 1 to 2 swaps entries 1 and 2 and marks both as changed; a
         * longer drag arrives as several such steps and flags every item it passes. Returning true
         * accepts the move.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            Collections.swap(items, fromPosition, toPosition)
            items[fromPosition].priorityHasChanged = true
            items[toPosition].priorityHasChanged = true
            notifyItemMoved(fromPosition, toPosition)
            return true

        }


        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size

        inner class ItemViewHolder(val binding: MarketWatchItemBinding) : RecyclerView.ViewHolder(binding.root) {

            @SuppressLint("ClickableViewAccessibility")
            fun bind(marketWatchDto: MarketWatch) {
                // Only the first row is labelled as the default, and the label is hidden while
                // reordering because positions are changing.
                binding.defaultMarketWatchTitleTextView.setVisibilityState(!dragMode && (bindingAdapterPosition == 0))
                binding.marketWatchTitleTextView.text = marketWatchDto.title
                binding.dragHandlerImageView.setVisibilityState(dragMode)
                // Watches flagged isAssetsMarketWatch cannot be removed, so their remove icon and
                // swipe stay off; in drag mode these are off for every row.
                binding.removeMarketWatchImageView.setVisibilityState(
                    !dragMode && !marketWatchDto.isAssetsMarketWatch
                )

                binding.marketWatchItemSwipeLayout.setSwipeEnabled(
                    !dragMode && !marketWatchDto.isAssetsMarketWatch
                )
                // The remove icon only opens the swipe layout; deletion starts only from the
                // delete button it reveals.
                binding.removeMarketWatchImageView.setOnClickListener {
                    binding.marketWatchItemSwipeLayout.open()
                }

                // Looks up the item by the holder's current position rather than the object it was
                // bound with, so moves made since binding are taken into account.
                binding.deleteMarketWatchImageView.setOnClickListener {
                    actionListener?.onDeleteRequested(items[bindingAdapterPosition], binding.root)
                }


                binding.marketWatchItemLayout.setOnClickListener {

                    if (!dragMode) {
                        actionListener?.onEditRequested(items[bindingAdapterPosition])
                    }
                }

                // Starts a drag as soon as the finger goes down on the handle; returning false
                // leaves the touch event unconsumed.
                binding.dragHandlerImageView.setOnTouchListener { _: View?, event: MotionEvent ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        if (dragListener != null) {
                            dragListener!!.onStartDrag(this)
                        }
                    }
                    false
                }

            }

        }
    }

    private lateinit var binding: ActivityMarketWatchesManagementBinding
    /**
     * Replaced on each setPriority call; onDestroy cancels whichever scope is current at that
     * time.
     */
    private lateinit var coroutineScope: CoroutineScope


    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * After setupRecyclerView this list is shared by reference with the adapter, so reassigning it
     * would leave the adapter on the old list.
     */
    private var marketWatches: ArrayList<MarketWatch> = arrayListOf()
    private var isChangeOrderMode = false

    private val repository = MarketWatchRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coroutineScope = CoroutineScope(Dispatchers.Main)
        binding = ActivityMarketWatchesManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /**
         * we load data from repository once and store in the activity later
         * when it comes back from editMarketWatchPage
         * then it will load data from repository again
         * */
        loadMarketWatches {
            // Views are built only after the first load, so the adapter receives the sorted list
            // instead of the initial empty one.
            initViews()
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
    }

    private fun loadMarketWatches(onLoaded: () -> Unit) {

        repository.getWatchList(false)
            .enableLoading()
            .enableErrorToast()
            .runOn(this.lifecycleScope, this)
            .onSuccess {
                // Sorts ascending by the server's priority value, so a lower priority is shown
                // higher.
                marketWatches = ArrayList(it.sortedWith(compareBy { m -> m.priority }))
                val store = MarketWatchRepository
                store.watchList.clear()
                // onEach sets type on the item objects themselves, so marketWatches and the shared
                // store hold the same instances.
                store.watchList.addAll(marketWatches.onEach { it.type = 1 })
                onLoaded.invoke()
            }
            .onResult {
                finish()
            }
    }

    private fun initViews() {
        setupRecyclerView()
        setupViews()
    }

    /**
     * Runs one priority request as a child of the given scope. If its onResult handler runs, the
     * page's current coroutineScope is cancelled, which also cancels the sibling requests and
     * makes joinAll in setPriority throw CancellationException.
     */
    private fun launchJob(
        coroutineScope: CoroutineScope, request: RequestState<JsonObject, FailureResult>
    ): Job {

        return coroutineScope.launch {
            request.runOn(this, this@MarketWatchesManagementPage)
                .onResult {
                    this@MarketWatchesManagementPage.coroutineScope.cancel()
                }
        }
    }

    private fun deleteMarketWatch(marketWatch: MarketWatch) {

        repository.deleteMarketWatch(marketWatch.id)
            .enableLoading()
            .enableErrorToast()
            .runOn(this.lifecycleScope, this)
            .addHandler(ErrorLogger("marketWatchFragment"))
            .onSuccess {

                // A true response removes the item and redraws the list; a false response, or the
                // onResult handler, shows load_error.
                if (it) {
                    marketWatches.remove(marketWatch)
                    binding.watchListRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    showMessageRes(R.string.load_error)
                }

            }
            .onResult {
                showMessageRes(R.string.load_error)

            }

    }

    private fun setupRecyclerView() {
        binding.watchListRecyclerView.addItemDecoration(
            DividerItemDecoration(
                binding.watchListRecyclerView.context, DividerItemDecoration.VERTICAL
            )
        )
        binding.watchListRecyclerView.layoutManager = LinearLayoutManager(this)


        // The adapter receives the activity's own list, not a copy.
        val adapter = AdapterListDrag(marketWatches)
        binding.watchListRecyclerView.adapter = adapter

        // The callback is built around the adapter, which implements its ItemMoveListener.
        itemTouchHelper = ItemTouchHelper(ItemTouchCallback(adapter))
        itemTouchHelper!!.attachToRecyclerView(binding.watchListRecyclerView)

        adapter.actionListener = object : AdapterListDrag.ItemActionListener {


            // Asks for confirmation: No closes the swipe layout found inside the row view, and Yes
            // starts the delete request.
            override fun onDeleteRequested(marketWatchDto: MarketWatch, viewGroup: ViewGroup) {
                DialogHelper.showConfirmDialogRes(this@MarketWatchesManagementPage,
                    R.string.delete,
                    R.string.delete_description,
                    onNo = {
                        viewGroup.findViewById<SwipeLayout>(R.id.marketWatchItemSwipeLayout)
                            .close()
                        },
                    onYes = {
                        deleteMarketWatch(marketWatchDto)
                    })
            }


            // Opens the edit page with the watch id under the key id and request code 100, which
            // onActivityResult checks; asset watches are refused with a message.
            override fun onEditRequested(marketWatchDto: MarketWatch) {
                if (!marketWatchDto.isAssetsMarketWatch) {
                    startActivityForResultWithBundleAndCode(
                        EditMarketWatchPage::class.java,
                        BundleBuilder().putInt("id", marketWatchDto.id),
                        100
                    )
                } else {
                    showMessageRes(R.string.is_not_editable)
                }
            }

        }

        adapter.dragListener = object : AdapterListDrag.DragStartListener {

            // bind passes its own holder, so viewHolder is non-null here; touches outside order
            // mode start no drag.
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
                if (isChangeOrderMode) {
                    itemTouchHelper?.startDrag(viewHolder!!)
                }
            }

        }

    }

    private fun setupViews() {

        setActionBarTitleRes(R.string.watches_management)

        // In the order-mode bar, reset discards moves not yet saved and done saves them.
        binding.changeOrderActionBarLayout.actionBarResetButton.setOnClickListener {
            onRefreshClick(it)
        }

        binding.changeOrderActionBarLayout.actionBarDoneButton.setOnClickListener {
            onChangeOrderClick(it)
        }

        // The shuffle icon enters order mode, and the add icon opens the edit page without an id.
        addLeftIcon(R.drawable.icon_shuffle_white, ::onShuffleClick)
        addLeftIcon(R.drawable.icon_add_white, ::onAddClick)

    }


    private fun setPriority() {

        // A fresh scope is built so that a batch cancelled earlier cannot block this one. The
        // launch body runs on the main thread after the field is assigned, so launchJob cancels
        // this scope.
        coroutineScope = CoroutineScope(Dispatchers.Main).apply {
            launch {
                try {

                    val jobs = arrayListOf<Job>()
                    // An item's index in the current list becomes its priority. Example: after the
                    // item at 0 is dragged to 2, the items now at 0, 1 and 2 are all flagged and
                    // sent with priorities 0, 1 and 2.
                    marketWatches.filter { it.priorityHasChanged }.forEach { marketWatch ->
                        val index = marketWatches.indexOf(marketWatch)
                        val data = MarketPriorityQuery(index, marketWatch.id)
                        val job = launchJob(
                            this, repository.setPriorityByIndex(data)
                        )
                        jobs.add(job)

                    }
                    // Waits for every request; if the batch was cancelled, this throws
                    // CancellationException into the catch.
                    jobs.joinAll()
                    showMessageRes(R.string.your_request_accomplished)
                    // On success, the new order becomes the snapshot used by reset and rollback.
                    val store = MarketWatchRepository
                    store.watchList.clear()
                    store.watchList.addAll(marketWatches)

                } catch (e: Throwable) {
                    // Rolls the list back to the last saved snapshot and redraws it.
                    if (e is CancellationException) {
                        showMessageRes(R.string.unsuccesful_try_again)
                        marketWatches.clear()
                        marketWatches.addAll(MarketWatchRepository.watchList)
                        binding.watchListRecyclerView.adapter?.notifyDataSetChanged()
                    }
                }

            }
        }

    }

    /**
     * Flips the mode and swaps the two action bars; the full redraw makes every row rebind with
     * the new dragMode.
     */
    private fun toggleChangeOrderMode(binding: ActivityMarketWatchesManagementBinding) {
        isChangeOrderMode = !isChangeOrderMode
        binding.actionBarLayout.root.setVisibilityState(!isChangeOrderMode)
        binding.changeOrderActionBarLayout.root.setVisibilityState(isChangeOrderMode)
        (binding.watchListRecyclerView.adapter as AdapterListDrag).dragMode =
            isChangeOrderMode
        binding.watchListRecyclerView.adapter?.notifyDataSetChanged()

    }

    private fun onChangeOrderClick(view: View) {
        // setPriority only launches its work, so order mode is switched off before the requests
        // run; the coroutine still reads the reordered list.
        setPriority()
        toggleChangeOrderMode(binding)
    }

    private fun onShuffleClick(view: View) {
        toggleChangeOrderMode(binding)
    }

    /**
     * Restores the last saved order from the shared watchList, dropping moves that were not saved.
     */
    private fun onRefreshClick(view: View) {
        marketWatches.clear()
        marketWatches.addAll(MarketWatchRepository.watchList)
        binding.watchListRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onAddClick(view: View) {
        // Uses the same request code 100 as editing, so both return paths refresh the list.
        startActivityForResult2(EditMarketWatchPage::class.java, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 is the request code used when opening EditMarketWatchPage
        if (resultCode == RESULT_OK && requestCode == 100) {
            marketWatches.clear()
            marketWatches.addAll(MarketWatchRepository.watchList)
            binding.watchListRecyclerView.adapter?.notifyDataSetChanged()
        }
    }


}
