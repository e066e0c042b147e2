/*
 * HMAC variants, each pairing a JCE algorithm name with its digest length.
 */
package otp

enum class HmacAlgorithm(val algorithmName: String, val digestLength: Int) {
    SHA1("HmacSHA1", 20),
    SHA256("HmacSHA256", 32),
    SHA512("HmacSHA512", 64)
}
