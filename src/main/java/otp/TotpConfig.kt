/*
 * One-time code settings extended with the time step length and its unit.
 */
package otp

import java.util.concurrent.TimeUnit

open class TotpConfig(
        val timeStep: Long,
        val timeStepUnit: TimeUnit,
        digits: Int,
        hmacAlgorithm: HmacAlgorithm
) : OtpConfig(digits, hmacAlgorithm)
