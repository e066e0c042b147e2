package app.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Provides methods to check the integrity of the device and detect potential rooting or hooking.
 */
object DeviceIntegrityChecker {
    private fun getInstalledPackageNames(context: Context): MutableList<String> {
        val pm = context.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val packageNames = mutableListOf<String>()
        for (packageInfo in packages) {
            packageNames += packageInfo.packageName
        }
        return packageNames
    }

    /**
     * Checks build properties for known emulator values.
     */
    fun isEmulator(): Boolean {
        // Either the full set of modern SDK image properties must match, or any single legacy
        // marker suffices.
        return (Build.FINGERPRINT.startsWith("google/sdk_gphone_")
                && Build.FINGERPRINT.endsWith(":user/dev-keys")
                && Build.MANUFACTURER == "Google"
                && Build.PRODUCT.startsWith("sdk_gphone_")
                && Build.BRAND == "google"
                && Build.MODEL.startsWith("sdk_gphone_"))
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator")
    }

    /**
     * Checks if the device appears to be rooted by looking for common su binaries and the Superuser APK.
     *
     * @return True if rooted indicators are found.
     */
    fun isSuperuserPresent(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        for (path in paths) {
            // Only checks existence; files present but unreadable still count.
            if (File(path).exists()) return true
        }
        return false
    }

    /**
     * Checks for packages commonly associated with hooking frameworks or analysis tools.
     *
     * @param context The application context.
     * @return True if a hooking package is detected.
     */
    fun hasHookingPackage(context: Context): Boolean {
        val packageNames = getInstalledPackageNames(context)
        val hookingPackages = arrayOf(
            "com.saurik.substrate",
            "de.robv.android.xposed",
            "com.introspy",
            "com.mwr.dz",
            "com.devadvance.rootcloak",
            "com.android.SSLTrustKiller"
        )
        for (name in packageNames) {
            for (hook in hookingPackages) {
                // Substring match, so any package whose name contains an entry, for example a
                // suffixed variant, also counts.
                if (name.contains(hook)) return true
            }
        }
        return false
    }

    // SHA-1 digest as colon-separated lowercase hex
    private fun sha1Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(data)
        // Each byte becomes two lowercase hex digits, for example bytes 0x0A 0xFF give "0a:ff";
        // appSignature must use the same format to match.
        return digest.joinToString(":") { "%02x".format(it) }
    }

    /**
     * Returns true if the SHA-1 of the app's signing certificate differs from the given one.
     */
    @SuppressLint("PackageManagerGetSignatures")
    fun isSignatureMismatch(context: Context, appSignature: String): Boolean {
        val packageManager = context.packageManager
        val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // Only the first signer is compared; further certificates are ignored.
        val signature = info.signatures[0]
        val input: InputStream = ByteArrayInputStream(signature?.toByteArray())
        val cf = CertificateFactory.getInstance("X.509")
        val c = cf.generateCertificate(input) as X509Certificate
        val sha1 = sha1Hex(c.encoded)
        return sha1 != appSignature
    }

    /**
     * Checks for an emulator, hooking packages and, if a signature is given, a signature mismatch.
     *
     * @param context The application context.
     * @param appSignature The expected SHA-1 signature of the app.
     * @return True if any compromise indicators are found.
     */
    fun isCompromised(context: Context, appSignature: String?): Boolean {
        // Short-circuits: a detected emulator skips the package scan and signature lookup.
        return isEmulator() ||
                hasHookingPackage(context) ||
                (if (appSignature != null) isSignatureMismatch(context, appSignature) else false)
    }
}
