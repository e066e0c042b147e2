/*
 * Encrypts and decrypts strings in two layers. Data goes through BankAccountItem with a SecretKey,
 * and that key, Base64-encoded, is encrypted by AuthorizationHelper under the "trader-key" alias.
 * Callers therefore keep both the data and the wrapped key. encryptWithAuthorization does this on
 * an IO coroutine and reports through callbacks; decryptSecretKey unwraps a stored key and
 * encryptWithEncryptedKey reuses it. encryptForStorage and decryptFromStore use only the alias
 * layer on Base64 text, and each alias encryption runs under an English default locale.
 * parsePublicKey separately reads a Base64 X.509 RSA public key.
 */
package com.cylaren.trader.controller.helper.extension

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Base64
import app.media.ActivityProvider
import app.media.BiometricHelper
import ui.AuthorizationHelper
import ui.BankAccountItem
import java.io.IOException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Yields an empty string rather than throwing when the key cannot be unwrapped, because
 * decryptSecretKey returns null on any failure.
 */
fun String.encryptWithEncryptedKey(
    cipher: Cipher?,
    encryptedSecret: String
): String {
    return decryptSecretKey(cipher, encryptedSecret)?.let {
        BankAccountItem.encrypt(it, this)
    }.orEmpty()
}

fun String.decryptFromStore(): String {
    // Reverses encryptForStorage: "abc" is stored as the encrypted form of "YWJj" and comes back
    // as "abc".
    val cipher = AuthorizationHelper.getInstance().getCipher("trader-key")
    return String(
        Base64.decode(
            AuthorizationHelper.getInstance().decrypt(
                cipher,
                this
            ), Base64.NO_WRAP
        )
    )
}

fun String.encryptWithDefaultKey(
    onResult: (encryptedData: String, encryptedKey: String) -> Unit,
    onException: (Exception) -> Unit
) = this.encryptWithAuthorization(BankAccountItem.defaultKey(), onResult, onException)

fun String.encryptForStorage(): String {
    // toByteArray uses UTF-8, so any text survives the round trip through decryptFromStore.
    val encryptedString = Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
    // false passes no biometric availability for this wrap.
    return encryptWithTraderKey(encryptedString, false)
}

/**
 * The keystore encrypt call runs under English locale; the previous locale is restored right
 * after, whether or not the call succeeds.
 */
private fun encryptWithTraderKey(text: String, isBiometricAvailable: Boolean): String {
    val initialLocale = Locale.getDefault()
    updateLocale(Locale.ENGLISH)
    return try {
        // A null ActivityProvider.context throws inside the try, so the locale is still restored.
        AuthorizationHelper.getInstance().encrypt(
            ActivityProvider.context!!,
            "trader-key",
            text,
            isBiometricAvailable
        )
    } finally {
        updateLocale(initialLocale)
    }
}

fun decryptSecretKey(cipher: Cipher?, encryptedSecret: String): SecretKey? {
    return try {
        // A null cipher falls back to a new one for the alias. Any failure in getting it,
        // decrypting, decoding or rebuilding the key returns null.
        val cipherDecrypt = cipher ?: AuthorizationHelper.getInstance().getCipher("trader-key")
        BankAccountItem.decryptKey(
            Base64.decode(
                AuthorizationHelper.getInstance().decrypt(
                    cipherDecrypt,
                    encryptedSecret
                ), Base64.NO_WRAP
            )
        )
    } catch (exception: Exception) {
        null
    }
}

private fun updateLocale(mLocale: Locale) {
    Locale.setDefault(mLocale)
    // Changes the JVM default and the current activity's resources; with no activity only
    // Locale.setDefault applies.
    val resources: Resources? = ActivityProvider.activity?.resources
    val configuration: Configuration? = resources?.configuration
    if (configuration != null) {
        configuration.locale = mLocale
    }
    if (resources != null) {
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}

fun String.parsePublicKey(): PublicKey? {
    var publicKey: PublicKey? = null
    try {
        val publicBytes = Base64.decode(this.toByteArray(), Base64.NO_WRAP)
        val keySpec = X509EncodedKeySpec(publicBytes)
        val keyFactory = when {
            // On API 23 and below the "BC" provider is requested by name.
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ->
                KeyFactory.getInstance("RSA", "BC")
            else ->
                KeyFactory.getInstance("RSA")
        }
        // Stays null when the algorithm is unavailable or the bytes are not a valid key spec.
        publicKey = keyFactory.generatePublic(keySpec)
    } catch (ex: NoSuchAlgorithmException) {

    } catch (ex: InvalidKeySpecException) {

    } catch (ex: IOException) {

    }
    return publicKey
}

fun String.encryptWithKey(secretKey: SecretKey): String {
    return BankAccountItem.encrypt(secretKey, this)
}

/**
 * Returns the launched Job at once. The callbacks run later on a Dispatchers.IO thread, so UI work
 * in them must be moved to the main thread.
 */
fun String.encryptWithAuthorization(
    secretKey: SecretKey,
    onResult: (encryptedData: String, encryptedKey: String) -> Unit,
    onException: (Exception) -> Unit
) = CoroutineScope(Dispatchers.IO).launch {
    val isBiometricAvailable = BiometricHelper
        .isFingerprintAvailable(ActivityProvider.context!!)
    val encryptedData = BankAccountItem
        .encryptData(
            secretKey, this@encryptWithAuthorization
        )
    // The raw key bytes are Base64-encoded before wrapping so decryptSecretKey can decode them
    // after unwrapping.
    val encryptedKey = Base64
        .encodeToString(
            secretKey.encoded,
            Base64.NO_WRAP
        )
    // onException receives failures from wrapping the key or from onResult itself, since both run
    // inside this try.
    try {
        val encryptedSecret = encryptWithTraderKey(encryptedKey, isBiometricAvailable)
        onResult(
            encryptedData,
            encryptedSecret
        )
    } catch (ex: Exception) {
        onException(ex)
    }
}
