package ui

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.media.PrefsHelper
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps one AES key per alias in the Android key store (a key kept in the app's preferences where
 * the device has no key store, as on a host run) and encrypts short texts with it. All texts of an
 * alias share the alias's IV, so one cipher from getCipher opens each of them.
 */
class AuthorizationHelper private constructor() {

    /**
     * Looked up on every use, not cached.
     */
    private val prefs get() = PrefsHelper.getPrefs("authorization.pdb")

    private val keyStore: KeyStore? by lazy {
        try {
            // The Android key store must be loaded, with null, before any entry is read.
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        } catch (e: Exception) {
            // Null here makes every method fall back on the key kept in preferences.
            null
        }
    }

    /**
     * For AES both names give the same padding; the key store takes the PKCS7 name.
     */
    private val transformation get() = if (keyStore != null) "AES/CBC/PKCS7Padding" else "AES/CBC/PKCS5Padding"

    /** The alias's key, made on first use. */
    private fun getKey(alias: String): SecretKey {
        val store = keyStore
        if (store == null) {
            // Kept as Base64 without line breaks, under key_ followed by the alias.
            prefs.getString("key_$alias", null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            prefs.edit().putString("key_$alias", Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
            return key
        }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // With randomized encryption off, encrypt may pass its own IV; otherwise the key store
        // refuses an IV given by the caller.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .build()
        )
        // The key material stays inside the key store, and only the alias names it.
        return generator.generateKey()
    }

    private fun getIv(alias: String): ByteArray {
        prefs.getString("iv_$alias", null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
        // 16 bytes, the AES block size. Made once per alias, then reused for every text after.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit().putString("iv_$alias", Base64.encodeToString(iv, Base64.NO_WRAP)).apply()
        return iv
    }

    /** A cipher that opens what was encrypted under [alias] (the fingerprint prompt is handed this cipher). */
    fun getCipher(alias: String): Cipher =
        Cipher.getInstance(transformation).apply { init(Cipher.DECRYPT_MODE, getKey(alias), IvParameterSpec(getIv(alias))) }

    /**
     * The data is decoded from Base64 first; a wrong key or IV can make doFinal throw on bad
     * padding.
     */
    fun decrypt(cipher: Cipher, data: String): String = String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)))

    /**
     * Base64 of [data] encrypted under [alias]. [withFingerprint] tells that the text will be opened
     * behind the fingerprint prompt; the key itself is not bound to it, so encrypting needs no prompt.
     */
    fun encrypt(context: Context, alias: String, data: String, withFingerprint: Boolean): String {
        // Uses the same key and IV as getCipher, so that cipher opens the result.
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, getKey(alias), IvParameterSpec(getIv(alias)))
        // The text's bytes use the platform charset, UTF-8 on Android, just as decrypt does.
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    fun deleteKey(alias: String) {
        // Removes the alias from both stores, so the next use makes a new key and IV and older
        // texts can no longer be opened.
        keyStore?.deleteEntry(alias)
        prefs.edit().remove("key_$alias").remove("iv_$alias").apply()
    }

    companion object {
        /**
         * Made on the first getInstance call; lazy is synchronized, so all threads share one
         * instance.
         */
        private val shared by lazy { AuthorizationHelper() }

        @JvmStatic
        fun getInstance(): AuthorizationHelper = shared
    }
}
