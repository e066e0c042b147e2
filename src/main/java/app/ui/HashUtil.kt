/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns 40 uppercase hex characters.
 */
package app.ui

import java.security.MessageDigest

object HashUtil {

    fun sha1(input: String) = hash("SHA-1", input)

    private fun hash(type: String, input: String): String {
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        return bytes.toHex()
    }

    private fun ByteArray.toHex(): String {
        val result = StringBuilder(size * 2)

        forEach {
            // toInt sign-extends negative bytes, so both nibbles are masked with 0x0f: byte -1
            // gives 15 and 15, written "FF".
            val i = it.toInt()
            result.append("0123456789ABCDEF"[i shr 4 and 0x0f])
            result.append("0123456789ABCDEF"[i and 0x0f])
        }

        return result.toString()
    }
}
