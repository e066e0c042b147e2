/*
 * Keeps a list of frequently used instruments in preferences under "frequent_list". Reading
 * decrypts and parses the stored JSON array, and falls back to the fixed code-to-name table when
 * that yields nothing. Writing turns each instrument into a JSON object and stores the array text
 * under the same key.
 */
package app.settings2

import app.dto.Frequent as FrequentInstrument
import app.json.JsonSupport
import app.media.JsonUtils
import app.media.PrefsHelper
import app.media.StringCipher
import org.json.JSONArray
import org.json.JSONObject

class FrequentList{
    /**
     * Fixed table of instrument codes to short names, used only as the default list; mapOf keeps
     * this insertion order.
     */
    fun brokerNames():Map<String,String>
    {
        return mapOf(
            Pair("IRO1BMLT0001","وبملت"),
            Pair("IRO1BPAS0001","وپاسار"),
            Pair("IRO1SIPA0001","خساپا"),
            Pair("IRO1ZOBI0001","ذوب"),
            Pair("IRO3IMFZ0001","سمگا"),
            Pair("IRO3IOMZ0001","مادیرا"),
            Pair("IRO3GZIZ0001","کگهر"),
            Pair("IRO7BDYZ0001","دی"),
            Pair("IRO3PZGZ0001","زاگرس"),
            Pair("IRO1KAPA0011","چکاپا"),
            Pair("IRO1PGDR0001","شغدیر"),
            Pair("IRO3TUKZ0001","کتوکا")
        )
    }

        // Falls back to the built-in defaults when nothing has been stored yet
        fun loadFrequents(): ArrayList<FrequentInstrument> {
            // ifEmpty turns an empty parse result into null, so the elvis branch below builds the
            // defaults instead of returning an empty list.
            return JsonSupport.parseList(JsonUtils.parseArray(StringCipher.decrypt(PrefsHelper.getStringOrDefault("frequent_list", ""))), FrequentInstrument::class.java).ifEmpty {
                null
            } ?: ArrayList<FrequentInstrument>().apply {
                // Each entry's key becomes the first constructor argument and its value the
                // second, giving twelve defaults in table order.
                for (instrument in brokerNames()) {
                    add(FrequentInstrument(instrument.key, instrument.value))
                }
            }
        }

        fun saveFrequents(frequents: List<FrequentInstrument>) {
            // If any conversion or the write throws, the exception is swallowed and nothing is
            // stored.
            try {
                val typeSpec = JSONArray()
                frequents.forEach {

                    // Each instrument is stored as a JSON object element, the form loadFrequents parses.
                    typeSpec.put(JSONObject(JsonSupport.createGson().toJson(it)))
                }
                // JSONArray.toString gives compact JSON text with one object per instrument, in
                // list order.
                val list = typeSpec.toString()

                PrefsHelper.putString(
                    "frequent_list", list
                )
            } catch (e: java.lang.Exception) {
            }
        }

    companion object

}
