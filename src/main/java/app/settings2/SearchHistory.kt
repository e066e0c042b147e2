/*
 * Keeps a most-recent-first list of up to twelve searched ISINs as one comma-joined preference
 * string. On load, each stored ISIN is resolved through the instrument repository.
 */
package app.settings2

import android.text.TextUtils
import app.data.instrument.InstrumentRepository
import app.dto.StockInfo
import app.media.PrefsHelper

object SearchHistory {

        /**
         * Moves the ISIN to the front without duplicates, e.g. twelve entries plus a new one
         * become thirteen and the oldest is dropped. ISINs the repository cannot resolve are lost
         * here.
         */
        fun addToHistory(isin: String) {
            val result = ArrayList<String>()

            val loadHistory = loadHistory()
            for (stockInfo in loadHistory) {
                if (stockInfo.isin != isin) result.add(stockInfo.isin)
            }
            result.add(0, isin)
            if (result.size > 12) result.removeAt(result.size - 1)
            saveHistory(result)
        }

        fun serialize(list: ArrayList<String>): String {

            // ArrayList.toString gives "[a, b]", so stripping spaces and brackets yields "a,b".
            return list.toString().replace(" ", "").replace("[", "").replace("]", "")
        }

         fun loadHistory(): ArrayList<StockInfo> {

            val result = ArrayList<StockInfo>()
            val data = PrefsHelper.getString("search_history_list")
            val split = data.split(",")
            for (item in split) {
                if (TextUtils.isEmpty(item)) continue
                // Empty fragments and unknown ISINs are skipped.
                InstrumentRepository.findByIsin(item)?.let { result.add(it) }
            }

            return result
        }

         fun saveHistory(history:ArrayList<String>) {
            PrefsHelper.putString("search_history_list", serialize(history))
        }
    }
