/*
 * Keeps the bid and ask lists for one instrument by combining full snapshot loads from the
 * repository with incremental push messages. The init block registers the push callback and loads
 * a snapshot. Each snapshot sets the sequence baseline that push messages must continue one step
 * at a time. A gap in the sequence triggers a reload, up to a retry limit, after which
 * loadingState turns false. Retry and refresh settings live in the companion and are shared by
 * every instance.
 */
package chart2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.instrument.MarketDepthRepository
import app.dto.BaseDataDto
import app.dto.BidAskItem
import app.dto.MarketDepth
import app.dto.toDetailSummary
import app.dto.toSummary
import app.order2.PushManager
import app.ui.QueuedLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.math.abs

class MarketDepthViewModel(private val isin: String) : ViewModel() {
  private var lastRefresh: Date? = null
  private var lastSequence = 0
  private var retryCount = 0
  /**
   * Starts true only when the refresh interval is zero; push subscription through logStart starts
   * only while this is true.
   */
  val loadingState = MutableLiveData(hasNoRefreshInterval())

  private val bidItems = MutableLiveData(arrayListOf<BidAskItem?>())
  val bids: LiveData<ArrayList<BidAskItem?>> = bidItems
  var buyOrders = QueuedLiveData<BidAskItem>()
    private set

  private val askItems = MutableLiveData(arrayListOf<BidAskItem?>())
  val asks: LiveData<ArrayList<BidAskItem?>> = askItems
  var sellOrders = QueuedLiveData<BidAskItem>()
    private set
  var isActive = true

  init {
    // onCleared sets this back to null, so push data reaches this instance only between init and
    // clearing.
    PushManager.depthCallback = ::updateMarketDepthWithPushData
    loadMarketDepth {
      if (loadingState.value!!) logStart()
    }
  }

  fun refresh(onComplete: ((Exception?) -> Unit)?) {
    if (isRefreshDue()) {
      lastRefresh = Date()
      loadMarketDepth {
        // Push restarts only after a successful load, when it had been stopped and the interval is
        // zero; the retry counter resets so later gaps get a full budget again.
        if (it == null && loadingState.value == false && hasNoRefreshInterval()) {
          loadingState.value = true
          retryCount = 0
          logStart()
        }
        onComplete?.invoke(it)
      }
    } else onComplete?.invoke(null)
  }

  class ViewModelFactory(private val isin: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      if (modelClass.isAssignableFrom(MarketDepthViewModel::class.java)) {
        return MarketDepthViewModel(isin) as T
      }
      throw IllegalArgumentException("Unknown ViewModel class")
    }
  }

  private fun updateMarketDepthWithPushData(data: Array<String>) {
    // data[1]: Isin, data[2]: MessageSequenceNumber, data[3]: OrderSide
    if (isin == data[1]) {
      val messageSequenceNumber = data[2].toInt()
      // Only a forward step of exactly one is applied. A repeated sequence number
      // gives a difference of zero, so it counts as a gap and triggers a reload.
      if (messageSequenceNumber - lastSequence == 1) {
        lastSequence = messageSequenceNumber
        viewModelScope.launch {
          withContext(Dispatchers.Main) {
            val bidAskItem =
              BidAskItem(
                data[4].toLong(),
                data[5].toLong(),
                data[6].toLong(),
              )
            if (data[3] == "Buy") {
              buyOrders.postValue(bidAskItem)
            } else {
              sellOrders.postValue(bidAskItem)
            }
          }
        }
      } else {
        // a gap in the sequence triggers a full reload, up to maxRetries times
        if (retryCount < maxRetries) {
          // Each gap uses one retry; with maxRetries 3, the fourth gap sets loadingState to false
          // instead of reloading.
          retryCount++
          viewModelScope.launch { withContext(Dispatchers.Main) { loadMarketDepth() } }
        } else {
          loadingState.value = false
        }
      }
    }
  }

  override fun onCleared() {
    PushManager.depthCallback = null
    logStop()
    super.onCleared()
  }

  private fun isRefreshDue(): Boolean {
    val lastCheck = lastRefresh
    // lastRefresh is set only by refresh, so the first call is always due; the interval is
    // multiplied by 1000, so the default 3 makes a refresh due after more than 3000 ms.
    return if (lastCheck == null) true
    else Date().time - lastCheck.time > refreshIntervalMs * 1000L
  }

  fun loadMarketDepth(onComplete: ((Exception?) -> Unit)? = null) {
    MarketDepthRepository()
      .getMarketDepthList(isin)
      .runOn(viewModelScope, null)
      .onSuccess {
        applyMarketDepth(it)
        onComplete?.invoke(null)
      }
      .onResult { onComplete?.invoke(Exception("loading market data failed")) }
  }

  private fun applyMarketDepth(data: MarketDepth) {
    // Sets the baseline for push messages: after a snapshot at 40, only sequence 41 is applied
    // next.
    lastSequence = data.lastMessageSequenceNumber
    // Both lists come from the same bidAskData entries, with bids built by toDetailSummary and
    // asks by toSummary; nullIfZero can put null entries into either list.
    bidItems.value = ArrayList(data.bidAskData.map { it.toDetailSummary().nullIfZero() })
    askItems.value = ArrayList(data.bidAskData.map { it.toSummary().nullIfZero() })
  }

  private fun logStart() {
    PushManager.updateIsins(isin, "")
  }

  private fun logStop() {
    // Passes isin in the opposite argument position from logStart.
    PushManager.updateIsins("", isin)
  }

  companion object {
    /**
     * These values start as defaults of 3 retries and 3 for the interval until applyBaseData
     * replaces them for all instances.
     */
    private const val MAX_TRY = 3
    private var dataLoaded = false
    private var maxRetries = MAX_TRY
    private var refreshIntervalMs: Int = 3

    fun hasNoRefreshInterval(): Boolean = getRefreshInterval() == 0

    fun applyBaseData(baseDataDto: BaseDataDto) {
      dataLoaded = baseDataDto.showMarketDepth
      maxRetries = baseDataDto.marketDepthMaxTryToFillGap
      refreshIntervalMs = baseDataDto.marketDepthRefreshIntervalBySecond
    }

    fun getRefreshInterval() = refreshIntervalMs

    val isDataLoaded: Boolean
      get() = dataLoaded
  }
}
