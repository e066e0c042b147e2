/*
 * Caches frequent instruments in memory and loads them from FrequentList only while the cache is
 * empty; saving sorts by score, highest first, and updates cache and storage together.
 */
package app.frequents

import app.dto.Frequent as FrequentInstrument
import app.settings2.FrequentList

class FrequentsRepository(private val database: FrequentList = FrequentList()) {

    private var cache: List<FrequentInstrument> = emptyList()

    fun getFrequents(): List<FrequentInstrument> {
        // An empty stored list is reloaded on every call, since emptiness marks "not loaded".
        if (cache.isEmpty()) {
            cache = database.loadFrequents()
        }
        return cache
    }

    fun saveFrequents(frequents: List<FrequentInstrument>) {
        val sorted = frequents.sortedWith(ByCountDescending())
        this.cache = sorted
        database.saveFrequents(sorted)
    }

    private class ByCountDescending : Comparator<FrequentInstrument> {
        override fun compare(o1: FrequentInstrument, o2: FrequentInstrument): Int {
            return compareValues(o2.score, o1.score)
        }
    }
}
