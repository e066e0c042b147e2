/*
 * Encrypts a string with an RSA public key given as Base64 X.509 bytes and returns the ciphertext
 * as unwrapped Base64; encryptWithKey parses the key, encrypts, and returns an empty string if
 * either step fails.
 */
package app.ui

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RsaEncryptor {

    fun encryptWithKey(publicKey: String, input : String) : String {
        var result = ""
        try {
            // Any exception, including input too long for the key, yields an empty result.
            result = parsePublicKey(publicKey)?.let {
                encrypt(it, input)
            }.orEmpty()
        }
        catch (ex : Exception) {
            //Do nothing
        }
        return result
    }

    fun encrypt(key: PublicKey, input: String): String {
        // PKCS#1 v1.5 encrypts a single block, so a 2048-bit key takes at most 245 input bytes.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Encodes the input as UTF-8.
        val bytes = input.toByteArray()
        val encryptedBytes = cipher.doFinal(bytes)
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    fun parsePublicKey(publicKey: String) : PublicKey? {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is not caught here and
            // reaches the caller.
            val publicBytes: ByteArray = Base64.decode(publicKey, Base64.NO_WRAP)
            val keySpec = X509EncodedKeySpec(publicBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(keySpec)
        } catch (e: NoSuchAlgorithmException) {
            return null
        } catch (e: InvalidKeySpecException) {
            return null
        } catch (e: IOException) {
            return null
        }
    }
}
