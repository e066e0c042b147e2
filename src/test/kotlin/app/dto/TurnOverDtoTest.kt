/*
 * Parses a TurnOverDto summary with Gson and pins what each field reads back: 1200 and 0 are kept,
 * an empty endAssetPercentage reads as 100, and startNumberOfShares sent as 50 reads as --.
 */
package app.dto

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class TurnOverDtoTest {
    @Test
    fun summaryRowFallsBackToItsDefaults() {
        val summary = Gson().fromJson(
            """{"summary":{"startAssetValue":"1200","endAssetPercentage":"","eraGain":"0","startNumberOfShares":"50"}}""",
            TurnOverDto::class.java
        ).summary
        assertEquals("1200", summary.startAssetValue)
        assertEquals("100", summary.endAssetPercentage)
        assertEquals("0", summary.eraGain)
        assertEquals("--", summary.startNumberOfShares)
    }
}
