/*
 * Fetches customer base data on a timed stream, stores it in a shared companion slot, and spreads
 * its parts into watch-list, account, bank and market-depth state after clearing asset, order and
 * trade caches. The companion getters derive settings from the stored data: a randomized timeout
 * and pusher URLs by index, each falling back to a default or null when the data is missing or
 * malformed. The polling interval depends only on server time.
 */
package app.data.repository

import app.dto.BaseDataDto
import app.dto.PusherAddress
import app.order.OrderRepository
import app.service.CustomerService
import app.trade.repository.TradeRepository
import app.watch.MarketWatchRepository
import chart2.MarketDepthViewModel
import java.util.Calendar
import kotlin.random.Random
import user.UserRepository

class CustomerRepository {
    fun clearCaches() {
        AssetRepository.assets.clear()
        AssetRepository.positions.clear()

        OrderRepository.getLiveOrdersCache().clear()
        OrderRepository.getTodayOrdersCache().clear()

        TradeRepository.cachedTrades.clear()
    }

    /**
     * The mapper stores the DTO in the companion first, then applies it only while that stored
     * value is non-null.
     */
    fun baseDataFlow() = TimedStreamFlow<BaseDataDto, Unit>(serviceFlow = {
        CustomerService().getBaseData()
    }).withDataMapper { baseDataDTO ->
        setBaseData(baseDataDTO)

        if (baseData != null){
            applyBaseData(baseDataDTO)
        }

    }.collect()


    fun applyBaseData(baseDataDTO: BaseDataDto) {

        // Clearing first keeps assets, orders and trades from earlier data out of the newly
        // applied state.
        clearCaches()

        MarketWatchRepository.apply {
            watchListBackup = baseDataDTO.publicMarketWatches
            watchListBackup.forEach { it.type = 0 }
            watchList = baseDataDTO.marketWatches
            watchList.forEach { it.type = 1 }

            // Public watches are tagged type 0 and sit at index 0; the customer's own watches are
            // tagged type 1 at index 1.
            groupedWatchLists.clear()
            groupedWatchLists.add(watchListBackup)
            groupedWatchLists.add(watchList)
        }


        //update customer account
        val accountModel = baseDataDTO.customerAccountModel
        UserRepository.currentUser?.account = accountModel
        MarketDepthViewModel.applyBaseData(baseDataDTO)

        UserRepository.currentUser?.bankAccountList = baseDataDTO.bankAccountList

    }


    companion object {
        private var baseData: BaseDataDto? = null

        fun getBaseData(): BaseDataDto? {
            return baseData
        }

        fun setBaseData(baseData1: BaseDataDto?) {
            baseData = baseData1
        }

        val timeOutValue: Long
            get() {
                var timeOut = 60_000L
                try {
                    // The string is read by fixed positions: chars 0-1 and 3-4 give the window
                    // start as HHMM, 6-7 and 9-10 the end, and a "min-max" pair starts at index
                    // 12.
                    val strrange = baseData?.assetCriticalRange!!
                    val cstTime1 = strrange.substring(0, 2).toInt() * 100 +
                            strrange.substring(3, 5).toInt()
                    val cstTime2 = strrange.substring(6, 8).toInt() * 100 +
                            strrange.substring(9, 11).toInt()
                    var curTime = ServerTimeRepository.getCurrentTime()
                    val curTime1 = curTime[Calendar.HOUR_OF_DAY] * 100 +
                            curTime[Calendar.MINUTE]
                    var minuteRange1 = 0
                    var minuteRange2: Int = 0
                    // random offset within the active "min-max" range
                    val randomOffset = if (cstTime1 <= curTime1 && curTime1 <= cstTime2) {
                        // Inside the critical window, for example 09:15 as 915, the pair after
                        // index 12 is used.
                        val str = baseData?.assetCriticalRange
                        val index1 = str?.indexOf("-", 12)
                        minuteRange1 = str?.substring(12, index1!!)?.toInt()!!
                        minuteRange2 = str.substring(index1!! + 1).toInt()
                        // The offset is 0 to max-min-1; if max is not above min this throws, and
                        // the catch leaves 60,000 ms.
                        Random.nextInt(minuteRange2 - minuteRange1)
                    } else {
                        // Outside the window, the whole other-range string is the "min-max" pair.
                        val str = baseData?.assetOtherRange
                        val index1 = str?.indexOf("-", 0)
                        minuteRange1 = str?.substring(0, index1!!)?.toInt()!!
                        minuteRange2 = str.substring(index1!! + 1).toInt()
                        Random.nextInt(minuteRange2 - minuteRange1)
                    }
                    // With min 20 and max 40, this gives 20,000 to 39,000 ms.
                    timeOut = (randomOffset + minuteRange1) * 1000L
                } catch (ignored: Exception) {
                }
                return timeOut
            }

        fun getPusherUrl(index: Int): PusherAddress? {
            var pusherAddress: PusherAddress? = null
            try {
                // A missing list, an index out of range, or a URL not starting with "http" all
                // yield null.
                pusherAddress = baseData?.newPusherUrls!![index]
                if (!pusherAddress.url.startsWith("http")) {
                    pusherAddress = null
                }
            } catch (ignored: Exception) {
            }
            return pusherAddress
        }

        val pollingInterval: Int
            get() {
                var value = 70000
                try {
                    val windowStart = 900
                    val windowEnd = 930
                    val curTime = ServerTimeRepository.getCurrentTime()
                    val nowHhmm: Int = curTime[Calendar.MINUTE] + curTime[Calendar.HOUR_OF_DAY] * 100
                    var sec = 70
                    // From 09:00 to 09:30 inclusive of server time the interval is 350 s;
                    // otherwise it is 70 s.
                    if (windowStart <= nowHhmm && nowHhmm <= windowEnd) sec = 350
                    value = sec * 1000
                } catch (ignored: Exception) {
                }
                // Any value below 30,000 ms is raised to 30,000.
                return if (value < 30000) 30000 else value
            }

    }
}
