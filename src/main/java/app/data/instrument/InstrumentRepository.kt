/*
 * Keeps a shared registry of instruments keyed by ISIN in the companion object and wraps remote
 * instrument and market watch calls. loadFromFile fills the registry from the stored CSV, save and
 * update refresh entries, and the find methods read it. getInstrument also saves each matching
 * response, while market watch results are returned without caching.
 */
package app.data.instrument

import app.service.watch.MarketWatchService
import app.dto.RequestResponseDto as AddInstrumentResult
import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.data.repository.TimedStreamFlow
import app.dto.AddInstrumentToMarketQuery
import app.dto.StockInfo
import app.media.DateUtils
import app.network.FailureResult
import app.settings.TradingSettings

class InstrumentRepository {

    companion object InstrumentRegistry {

        /**
         * Insertion-ordered map keyed by ISIN; putting an existing key again keeps its original
         * position, so getAll order follows first insertion.
         */
        private var instruments = linkedMapOf<String, StockInfo>()


        fun getAll(): ArrayList<StockInfo> {
            val list = ArrayList<StockInfo>()
            for ((_, value) in instruments)
                list.add(value)
            return list
        }

        /**
         * findById and findByName scan linearly and return the first match if ids or names repeat;
         * findByIsin is a direct key lookup.
         */
        fun findById(id: Int): StockInfo? = getAll().firstOrNull { it.instrumentId == id}
        fun findByIsin(isin: String): StockInfo? = instruments[isin]
        fun findByName(name: String): StockInfo? = instruments.values.firstOrNull { it.name == name}

        fun save(instrument: StockInfo) {
            instrument.updateTime = DateUtils.currentMillis()

            // keep the fields that only the cached copy carries
            val prev = instruments[instrument.isin]
            if (prev != null) {
                instrument.tseId = prev.tseId
                instrument.market = prev.market
                instrument.sectorId = prev.sectorId
                instrument.sectorTitle = prev.sectorTitle
                instrument.securityTypeId = prev.securityTypeId
            }
            instruments[instrument.isin] = instrument
        }

        /**
         * data[1] must hold the ISIN, and unknown ISINs are ignored. Types 1, 3 and 6 pick the
         * parser; any other type only refreshes the update time through save.
         */
        fun update(type: Int, data: Array<String>) {
            val stock = findByIsin(data[1]) ?: return

            if (type == 1)
                stock.parseTradeStats(data)
            if (type == 3)
                stock.parseBidAskLevels(data)
            if (type == 6)
                stock.parseBestBidAsk(data)

            save(stock)
        }

        fun loadFromFile(): Boolean {
            // The registry is replaced before reading, so an empty CSV leaves it empty and returns
            // false.
            instruments = LinkedHashMap()
            // skip the header line
            val allLines = TradingSettings.getInstrumentsCsv()
                .also { if (it.isEmpty()) return false }.run {
                    substring(indexOf("\n") + 1)
                }


            // Quotes are stripped before splitting; blank lines and rows for which parseData
            // returns null are skipped, and a repeated ISIN keeps the later row.
            for (line in allLines.replace("\"", "").split("\n"))
                if (!line.isBlank()) {
                    StockInfo().parseData(line)?.also {
                        instruments[it.isin] = it
                    }
                }

            return true
        }
    }


     fun getInstrument(isin: String): RequestState<StockInfo?, FailureResult> {
        return TimedStreamFlow<_, StockInfo?> {
            InstrumentApi().getInstrument(isin)
        }.withDataMapper {
            // A response for a different ISIN yields null and is not cached; a match goes through
            // save, which stamps the time and keeps cached-only fields.
            if (isin != it.isin) {
                return@withDataMapper null
            } else {
                InstrumentRegistry.save(it)
                return@withDataMapper it
            }
        }.collect()
    }

    /**
     * b and c are passed unchanged to the service, with c defaulting to false.
     */
    fun getMarketWatchInstruments(marketWatchId: Int, b: Boolean, c: Boolean = false): RequestState<ArrayList<StockInfo>, FailureResult> {
        return TimedRequestFlow {
            MarketWatchService().getMarketWatchInstruments(marketWatchId, b, c)
        }.collect()
    }

    fun getMarketWatchSimpleInstruments(marketWatchId: Int): RequestState<ArrayList<StockInfo>, FailureResult> {
        return TimedRequestFlow {
            MarketWatchService().getMarketWatchSimpleInstruments(marketWatchId)
        }.collect()
    }

    fun addInstrumentToMarketWatch(body: AddInstrumentToMarketQuery): RequestState<AddInstrumentResult, FailureResult> {
        return TimedRequestFlow {
            MarketWatchService().addInstrumentToMarketWatch(body)
        }.collect()
    }

}
