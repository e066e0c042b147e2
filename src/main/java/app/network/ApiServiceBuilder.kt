/*
 * Builds a Retrofit instance on top of the shared OkHttp client from HttpClientConfig, adding its
 * own timeouts, an AuthInterceptor, optional certificate pinning and scalar and Gson converters.
 * Each setter returns the builder so calls can be chained, and buildRetrofit reads whatever state
 * those setters left behind. setGsonOptions must be called before buildRetrofit, because the Gson
 * factory has no default. The nested socket factory wraps another factory and limits every SSL
 * socket it creates to TLS 1.2.
 */
package app.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import retrofit2.Retrofit
import okhttp3.CertificatePinner
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiServiceBuilder(private val baseUrl: String) {
    /**
     * Assigned only in setGsonOptions, so calling buildRetrofit first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gsonConverterFactory: GsonConverterFactory
    private var certificatePinner: CertificatePinner? = null
    /**
     * AuthInterceptor gets a lambda rather than this value, so the lambda returns whatever list is
     * stored at the time it is invoked.
     */
    private var pinList: ArrayList<Pair<String, String>>? = null
    private var failureCallback: (() -> Unit)? = null


    /**
     * The timeout is in milliseconds, and the default of 40000 is 40 s. It replaces only the read
     * and connect timeouts; the write timeout stays at the default client's 40 s.
     */
    fun buildRetrofit(timeout: Long = 40000) : Retrofit {
        // newBuilder keeps the default client's interceptors, so LogInterceptor and the logging
        // interceptor run before the AuthInterceptor added here.
        val client = HttpClientConfig.defaultClient.newBuilder()
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(AuthInterceptor(failureCallback) { pinList })
            .apply {certificatePinner?.let { certificatePinner(it) } }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(gsonConverterFactory)
            .client(client)
            .build()
    }

    fun setGsonOptions(fieldNamingPolicy: FieldNamingPolicy = FieldNamingPolicy.IDENTITY,
                       datePattern : String = "yyyy/MM/dd HH:mm:ss" ): ApiServiceBuilder {
        gsonConverterFactory = GsonConverterFactory.create(
            GsonBuilder()
            .setFieldNamingPolicy(fieldNamingPolicy)
            .setDateFormat(datePattern)
            .create()
        )
        return this
    }

    fun setFailureCallback(action : () -> Unit) : ApiServiceBuilder {
        // This also replaces the callback in the process-wide HttpClientConfig, so the last
        // builder to call it sets the callback for all of them.
        HttpClientConfig.setCallback(action)
        failureCallback = action
        return this
    }
    fun setCertificatePins(pinList: List<Pair<String, String>>): ApiServiceBuilder {
        // Each pair is (hostname, pin), and repeated hostnames collect several pins, any one of
        // which lets the host pass. A second call replaces the whole pinner.
        certificatePinner = CertificatePinner.Builder().apply {
            pinList.forEach { (hostname, pin) ->
                add(hostname, pin)
            }
        }.build()
        return this
    }

    fun setPinList(list: ArrayList<Pair<String, String>>?) : ApiServiceBuilder {
        pinList = list
        return this
    }

    /**
     * Delegates socket creation to the wrapped factory, then passes every result through
     * enableTls12. HttpClientConfig uses this on devices below API 22.
     */
    class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enableTls12(delegate.createSocket(s, host, port, autoClose))

        override fun createSocket(host: String, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(host, port, localHost, localPort))

        override fun createSocket(host: InetAddress, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(address, port, localAddress, localPort))

        private fun enableTls12(socket: Socket): Socket {
            if (socket is SSLSocket) {
                // This replaces the whole enabled-protocol list, so TLS 1.0, 1.1 and 1.3 are all
                // turned off on these sockets. Sockets that are not SSL are returned unchanged.
                socket.enabledProtocols = tlsProtocols
            }
            return socket
        }

        companion object {
            private val tlsProtocols = arrayOf("TLSv1.2")
        }
    }
}
