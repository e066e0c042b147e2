package ui

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** AES under a key of its own (the key is kept wrapped by AuthorizationHelper). */
object BankAccountItem {

    /** A new random key. */
    @JvmStatic
    fun defaultKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    /**
     * The bytes must be 16, 24 or 32 long; with any other length, starting the cipher fails.
     */
    @JvmStatic
    fun decryptKey(encoded: ByteArray): SecretKey = SecretKeySpec(encoded, "AES")

    /** Base64 of a random IV followed by [text] encrypted under [key]. */
    @JvmStatic
    fun encryptData(key: SecretKey, text: String): String {
        // No IV is given, so the cipher picks a random one on each call; it is stored ahead of the
        // ciphertext.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        // For example, a 5-byte text gives 16 IV bytes plus 16 ciphertext bytes, 32 bytes before
        // Base64.
        return Base64.encodeToString(cipher.iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /** Reads back what [encryptData] wrote (the code generator's stored secrets; its callers name it encrypt). */
    @JvmStatic
    fun encrypt(key: SecretKey, text: String): String {
        val data = Base64.decode(text, Base64.NO_WRAP)
        // The first 16 bytes are the IV written by encryptData and the rest is ciphertext; shorter
        // data throws.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, javax.crypto.spec.IvParameterSpec(data, 0, 16)) }
        return String(cipher.doFinal(data, 16, data.size - 16))
    }
}
