/*
 * Produces counter-based one-time codes by HMACing the counter and truncating the digest to a
 * fixed number of decimal digits.
 */
package otp

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

open class Hotp(private val secret: ByteArray, private val config: OtpConfig) {

    fun generateCode(counter: Long): String {
        // Zero or negative digits yield an empty code without computing any HMAC.
        if (config.digits <= 0)
            return ""

        val timeBytes = ByteBuffer.allocate(8).putLong(0, counter)
        Mac.getInstance(config.hmacAlgorithm.algorithmName).let {
            it.init(SecretKeySpec(secret, "RAW"));
            val generatedHmac = it.doFinal(timeBytes.array())
            // Dynamic truncation: the low nibble of the last byte selects the offset
            val iOffset = (generatedHmac.last().toInt() and 0xF).toByte()
            val bb = ByteBuffer.allocate(4)
            for(i in 0..3) {
                bb.put(i, generatedHmac[i + iOffset])
            }
            // Clearing the top bit keeps the 4-byte value non-negative before the modulo.
            bb.put(0, (bb.get(0).toInt() and 0x7F).toByte())
            val codeInt = bb.int % 10.0.pow(config.digits).toInt()
            var returnVal = codeInt.toString()
            (1..(config.digits - returnVal.length)).forEach { returnVal = "0$returnVal" }
            return returnVal
        }
    }
}
