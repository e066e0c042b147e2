/*
 * Settings shared by one-time code generators: output length and HMAC algorithm.
 */
package otp

open class OtpConfig(
        val digits: Int,
        val hmacAlgorithm: HmacAlgorithm
)
