/*
 * Turns a timestamp into an HOTP counter by counting whole time steps since the epoch.
 */
package otp

import java.util.Date
import java.util.concurrent.TimeUnit

open class Totp(private val secret: ByteArray, private val config: TotpConfig) {

    private val hotp = Hotp(secret, config)

    fun generate(timestamp: Date = Date(System.currentTimeMillis())): String {
        // For a 30-second step, 90000 ms gives counter 90000 / 30000 = 3; a zero step always uses
        // counter 0.
        val count: Long = if (config.timeStep != 0L)
            timestamp.time /
                    (TimeUnit.MILLISECONDS.convert(config.timeStep, config.timeStepUnit))
        else
            0L
        return hotp.generateCode(count)
    }
}
