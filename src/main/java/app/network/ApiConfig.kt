package app.network

/**
 * Hosts, base URLs and certificate pins for the API clients.
 */
object ApiConfig {

    /**
     * When true, requests go to the local debug host and certificate pinning is skipped. The system
     * property "asatrader.backend" (e.g. http://127.0.0.1:8080) turns it on and names that host.
     */
    val debug: Boolean = System.getProperty("asatrader.backend") != null
    
    /** Primary API Host (Hostname or IP, no scheme). */
    val apiHost: String = if ("broker" == "broker") "onlineapi.broker.example" else "Onlineapiat.broker.example"
    
    /** TSE API Host. */
    val tseHost: String = if ("broker" == "broker") "tseTraderApi.broker.example" else "Tsetraderapiat.broker.example"
    
    /** Certificate pinning hashes (Primary). */
    val apiPinPrimary = "sha256/bmZv3E8fwpLiIUyJo8hKP1rbpFvPicoMVmmZyVJA1zU="
    
    /** Certificate pinning hashes (Secondary/Backup). */
    val apiPinSecondary = "sha256/lWTjFV8xC+vmUFUFjdKjzOnsjAu0EytN3ud866YNdvE="

    
    /** TSE Certificate pinning hashes (Primary). */
    val tsePinPrimary = "sha256/bmZv3E8fwpLiIUyJo8hKP1rbpFvPicoMVmmZyVJA1zU="
    
    /** TSE Certificate pinning hashes (Secondary). */
    val tsePinSecondary = "sha256/lWTjFV8xC+vmUFUFjdKjzOnsjAu0EytN3ud866YNdvE="
    
    /** Debug base URL. */
    private val debugApiBaseUrl: String = System.getProperty("asatrader.backend") ?: "http://:"

    /** Both debug URLs are the same host, the one the system property names. */
    private val debugTseBaseUrl: String = debugApiBaseUrl

    /** Primary API Base URL. */
    var apiBaseUrl: String = if (debug) debugApiBaseUrl else "https://$apiHost"

    /** Moves the primary API (apiV2Url) to the address the version check names. */
    fun setAddress(address: String) {
        apiBaseUrl = address
    }
    
    /** TSE API Base URL. */
    val tseBaseUrl: String = if (debug) debugTseBaseUrl else "https://$tseHost"

    /**
     * Computed on each read, so the value always follows tseBaseUrl.
     */
    val tseV1Url: String
        get() = "$tseBaseUrl/api/v1/"

    /**
     * Like tseV1Url, derived from tseBaseUrl on each read.
     */
    val tseV2Url: String
        get() = "$tseBaseUrl/api/v2/"

    /** Whether this is a release or beta build. */
    fun isRelease(): Boolean = "release" == "release" || "release".equals("beta", ignoreCase = true)

    /** Environment-specific API subdomain prefix.
     * Release and beta: "api", other builds: "api-dev" */
    private val apiSubdomain: String = if (isRelease()) "api" else "api-dev"

    /**
     * Both staticUrl and apiV1Url are built from this domain.
     */
    private val domain: String = "trader.example"

    /** Base API URL for versioned endpoints.
     * Release: https://api.trader.example/api/v1/
     * Other:   https://api-dev.trader.example/api/v1/ */
    val apiV1Url: String = if(debug) "$debugApiBaseUrl/api/v1/" else "https://$apiSubdomain.$domain/api/v1/"

    /** Base URL for static trader data.
     * https://static.trader.example/trader/data/ */
    val staticUrl: String = if(debug)"$debugApiBaseUrl/static/" else "https://static.${domain}/trader/data/"

    /**
     * The backup static host is on the broker domain, so it stays reachable when the main static
     * host is not.
     */
    val staticBackupUrl: String = if(debug)"$debugApiBaseUrl/static-backup/" else "https://mobile-static-backup.broker.example/trader/data/"

    /** URLs used for update checks. */
    val updateUrls = listOf(
        apiV1Url,
        "${staticUrl}update/android.json",
        "${staticBackupUrl}update/android.json"
    )
    
    /**
     * Constructs the base API URL dynamically.
     */
    val apiV2Url: String get() = "$apiBaseUrl/api/v2/"
}
