/*
 * Wraps the platform FingerprintManager to check whether fingerprint login can be used and to
 * start a fingerprint check bound to a Cipher. Both methods return early below API 23
 * (Marshmallow): authenticate then starts nothing and returns null, and isFingerprintAvailable
 * returns false. A caller would check availability first, then call authenticate with a prepared
 * cipher and keep the returned signal so it can cancel the scan.
 */
package app.media

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal

import javax.crypto.Cipher

object BiometricHelper {
    @SuppressLint("MissingPermission")
    fun authenticate(
        context: Context, cipher: Cipher,
        onSuccess: Runnable
    ): CancellationSignal? {
        // Below API 23 no scan starts and null comes back, so callers must handle a missing
        // signal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager = (context.getSystemService(Context.FINGERPRINT_SERVICE)
                    as FingerprintManager)

            val signal = CancellationSignal()

            // Flag 0 and a null Handler are passed, so callbacks arrive on the platform's default
            // thread for this call.
            fingerprintManager.authenticate(
                FingerprintManager.CryptoObject(cipher),
                signal, 0, AuthCallback(onSuccess), null
            )
            // Cancelling this signal stops the scan that is still listening.
            return signal
        }
        return null
    }

    /**
     * Only success is overridden; failures, errors and help messages keep the base class behaviour
     * and never reach onSuccess.
     */
    class AuthCallback(private val onSuccess: Runnable) :
        FingerprintManager.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
            onSuccess.run()
            super.onAuthenticationSucceeded(result)
        }
    }

    @SuppressLint("MissingPermission")
    fun isFingerprintAvailable(context: Context): Boolean {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false
            }
            // Initializing both Android Keyguard Manager and Fingerprint Manager
            val fingerprintManager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager

            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

            // Kotlin's infix and does not short-circuit, so all three are queried; the result is
            // true only when the lock screen is secure, a sensor exists and a fingerprint is
            // enrolled.
            return (keyguardManager.isKeyguardSecure()
                    and fingerprintManager.isHardwareDetected()
                    // Check if at least one fingerprint is registered
                    and fingerprintManager.hasEnrolledFingerprints())
        } catch (ignored: Exception) {
        }
        // Reached when a service lookup or cast throws, for example when the fingerprint service
        // is missing; any such failure counts as not available.
        return false
    }
}
