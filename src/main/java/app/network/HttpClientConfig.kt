/*
 * Holds process-wide settings for one shared OkHttp client and builds that client lazily the first
 * time defaultClient is read. The setters affect the client only if they are called before that
 * first read, because the lazy block captures cachePath, exceptionPaths and userInfo once. The
 * client gets 40 s timeouts, a LogInterceptor and a body-level logging interceptor that masks
 * selected headers. On API levels below 22 the TLS setup is changed so that only TLS 1.2 is used.
 * ApiServiceBuilder derives its clients from this one.
 */
package app.network

import android.os.Build
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

object HttpClientConfig {

    /**
     * Chooses which builder defaultClient starts from.
     */
    private var debugEnabled = false
    private var callback: (() -> Unit)? = null
    private var cachePath: String = ""
    /**
     * The list is passed to LogInterceptor by reference, so changing its contents later still
     * changes which URLs are skipped. Calling setExceptionPaths after the client exists has no
     * effect on it.
     */
    private var exceptionPaths: ArrayList<String> = arrayListOf()
    private var userInfo = ""

    /**
     * The lazy block runs once, with synchronization, on first access; the settings read at that
     * moment are fixed for the life of the process.
     */
    val defaultClient: OkHttpClient by lazy {
        val builder = if (debugEnabled) buildTrustAllBuilder()
        else enableTls12(OkHttpClient.Builder())
        builder
            .readTimeout(40000L, TimeUnit.MILLISECONDS)
            .writeTimeout(40000L, TimeUnit.MILLISECONDS)
            .connectTimeout(40000L, TimeUnit.MILLISECONDS)
            .addInterceptor(LogInterceptor(cachePath, exceptionPaths, userInfo))
            .also { client ->
                // log output is discarded
                val logging = HttpLoggingInterceptor { }.apply {
                    // BODY level formats both headers and bodies; the values of the five headers
                    // below are masked in that output.
                    level = HttpLoggingInterceptor.Level.BODY
                    redactHeader("UserIdentifier")
                    redactHeader("Authorization")
                    redactHeader("caller-token")
                    redactHeader("API-Key")
                    redactHeader("cid")
                }
                client.addInterceptor(logging)
            }
            .build()
    }

    /**
     * This setter and the two after it take effect only if called before the first read of
     * defaultClient.
     */
    fun setExceptionPaths(list: ArrayList<String>) {
        exceptionPaths = list
    }

    fun setUserInfo(info: String) {
        userInfo = info
    }

    fun setCachePath(path: String) {
        cachePath = path
    }

    fun setCallback(action: (() -> Unit)?) {
        callback = action
    }

    // builder that accepts every certificate and host name
    private fun buildTrustAllBuilder(): OkHttpClient.Builder {
        return try {
            val trustAllCerts: Array<TrustManager> = arrayOf(TrustAllManager())
            val sslContext: SSLContext = SSLContext.getInstance("SSL").apply {
                init(null, trustAllCerts, SecureRandom())
            }
            val sslSocketFactory = sslContext.socketFactory

            OkHttpClient.Builder().apply {
                sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
                hostnameVerifier { _, _ -> true }
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun enableTls12(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // LOLLIPOP_MR1 is API 22, so only older devices get the forced TLS 1.2 setup; newer ones
        // get the builder back unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Passing nulls to init makes the context use the default key managers, trust
                // managers and random source.
                SSLContext.getInstance("TLSv1.2").apply {
                    init(null, null, null)
                }.socketFactory.let { sf ->
                    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as java.security.KeyStore?) }
                    builder.sslSocketFactory(ApiServiceBuilder.Tls12SocketFactory(sf), tmf.trustManagers[0] as X509TrustManager)
                    val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()
                    // OkHttp tries these specs in order and falls back to a later one if a
                    // handshake fails. Including CLEARTEXT keeps plain http URLs allowed.
                    val specs = listOf(cs, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
                    builder.connectionSpecs(specs)
                }
            } catch (_: Exception) {
            }
        }

        return builder
    }

    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
