/*
 * Records use of an instrument in the frequents list held by FrequentsRepository, then saves the
 * list with at most one entry dropped past twelve.
 */
package app.frequents

import app.dto.Frequent as FrequentInstrument

class FrequentsRecorder(private val repository: FrequentsRepository) {

    fun record(isin: String, name: String, count: Long) {
        val frequents = repository.getFrequents().toMutableList()
        val frequent = frequents.find { it.isin == isin }
        if (frequent == null) {
            // A new entry goes first, so if the list grows to thirteen, dropLast removes the old
            // last entry and not this one.
            frequents.add(0, FrequentInstrument(isin, name, count))
        } else {
            if (count <= Long.MAX_VALUE) {
                frequent.score = frequent.score + count
            }
        }
        repository.saveFrequents(if (frequents.size > 12) frequents.dropLast(1) else frequents)
    }

}
