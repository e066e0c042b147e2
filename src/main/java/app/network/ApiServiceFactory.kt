package app.network

import com.google.gson.FieldNamingPolicy

/**
 * Builds Retrofit services for the trading API, the TSE API, the static data hosts and the
 * API-key endpoint, each with its own base URL, headers and certificate pins.
 * Certificate pins are only applied when [ApiConfig.debug] is false.
 */
object ApiServiceFactory {

    // Certificate pins for the API host and the TSE host.
    private val apiPinPrimary = ApiConfig.apiHost to ApiConfig.apiPinPrimary
    /**
     * Each host is pinned to a primary and a backup hash, so one certificate can rotate without
     * breaking connections.
     */
    private val apiPinSecondary = ApiConfig.apiHost to ApiConfig.apiPinSecondary

    private val tsePinPrimary = ApiConfig.tseHost to ApiConfig.tsePinPrimary
    private val tsePinSecondary = ApiConfig.tseHost to ApiConfig.tsePinSecondary

    /**
     * The same hash is pinned for both hosts; pinning accepts a match on any one pin for the host.
     */
    private val apiHostPin = ApiConfig.apiHost to "sha256/K2rTkfHaCjPBoSIdeXbsobOpa9mjhLtom3jMHY3Xr44="
    private val tseHostPin = ApiConfig.tseHost to "sha256/K2rTkfHaCjPBoSIdeXbsobOpa9mjhLtom3jMHY3Xr44="

    /**
     * Authorization headers.
     * - Primary is sent with the caller token to the API host.
     * - Secondary is sent with the user identifier to the TSE host.
     */
    var primaryBearerHeader: Pair<String, String>? = null
        /**
         * Null until the token setters are called; services built earlier send an empty header
         * pair instead.
         */
        private set
    var secondaryBearerHeader: Pair<String, String>? = null
        private set
    /**
     * Starts as an empty pair, which AuthInterceptor skips because it adds only headers whose key
     * and value are both non-empty.
     */
    private var userIdentifierHeader: Pair<String, String> = "" to ""

    /**
     * Fixed header values that are sent unchanged with every request on services that include
     * them.
     */
    private val callerTokenHeader = "caller-token" to "YOUR_CALLER_TOKEN"
    private val apiKeyHeader = "API-Key" to "YOUR_API_KEY"

    /**
     * Path handed to [HttpClientConfig] whenever a service is built.
     */
    private var apiPath: String = ""
    /**
     * Endpoints handed to [HttpClientConfig] as exception paths.
     */
    private val unauthenticatedEndpoints = ArrayList<String>(listOf(
        "simple-authenticate",
        "authenticate",
        "sendloginotp",
        "sendotpfordeactivation",
        "forgetPassword",
        "changeUsername",
        "changePassword"
    ))
    /**
     * User name handed to [HttpClientConfig].
     */
    private var userName: String = ""


    /**
     * Sets the UserIdentifier header.
     */
    fun setUserIdentifier(userIdentifier: String) {
        // Services copy this pair when they are built, so a service created before this call keeps
        // the old value.
        userIdentifierHeader = "UserIdentifier" to userIdentifier
    }

    /**
     * Sets the bearer header sent to the API host.
     */
    fun setPrimaryToken(token: String) {
        // An empty token yields "Bearer ", which AuthInterceptor treats as unauthorized.
        primaryBearerHeader = "Authorization" to "Bearer $token"
    }

    /**
     * Sets the bearer header sent to the TSE host.
     */
    fun setSecondaryToken(token: String) {
        secondaryBearerHeader = "Authorization" to "Bearer $token"
    }

    fun setUserName(userName: String) {
        this.userName = userName
    }

    fun setApiPath(path: String) {
        apiPath = path
    }

    /**
     * Creates a service builder for the base URL, optionally with the token-expired callback.
     */
    private fun newRequest(
        baseUrl: String,
        gsonFieldNamingPolicy: FieldNamingPolicy,
        needsFailureCallback: Boolean = false,
    ): ApiServiceBuilder {
        // Share the current path, exception paths and user name with the HTTP client config
        HttpClientConfig.setCachePath(apiPath)
        // These settings are global to HttpClientConfig, so every service built afterwards sees
        // the latest values.
        HttpClientConfig.setExceptionPaths(unauthenticatedEndpoints)
        HttpClientConfig.setUserInfo(userName)
            
        val builder = ApiServiceBuilder(baseUrl)
            .setGsonOptions(gsonFieldNamingPolicy)
        
        if (needsFailureCallback) {
            // Only services that carry bearer headers get the handler, so a 401 on other hosts
            // never logs the user out.
            builder.setFailureCallback(TokenExpiredHandler)
        }
        return builder
    }

    /**
     * Service on the static backup URL, without extra headers.
     */
    fun <T : Any> createStaticBackupService(
        service: Class<T>,
        gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY,
        connectionTimeout: Long = 40000L
    ): T {
        // The backup host is never pinned, even when not in debug mode.
        return newRequest(ApiConfig.staticBackupUrl, gsonNaming, needsFailureCallback = false)
            .setPinList(null)
            .buildRetrofit(connectionTimeout)
            .create(service)
    }
    /**
     * Service on the TSE v1 URL without extra headers.
     */
    fun <T : Any> createV1Service(service: Class<T>, gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY, connectionTimeout: Long = 40000L): T {
            val builder = newRequest(ApiConfig.tseV1Url, gsonNaming)
            // In debug mode no pins are set, so the local debug host can serve any certificate.
            if (!ApiConfig.debug) 
                builder.setCertificatePins(listOf(tsePinPrimary, tseHostPin, tsePinSecondary))
        return builder.setPinList(null)
            .buildRetrofit(connectionTimeout)
            .create(service)
    }

    /**
     * Service on the TSE v1 URL with the user identifier and secondary bearer headers;
     * reports an expired token.
     */
    fun <T : Any> createAuthorizedService(service: Class<T>, gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY, connectionTimeout: Long = 40000L): T {
        // The header list is captured at build time; after a token change the service must be
        // built again to send the new bearer.
        val builder = newRequest(ApiConfig.tseV1Url, gsonNaming, needsFailureCallback = true)
        if (!ApiConfig.debug)
            builder.setCertificatePins(listOf(tsePinPrimary, tseHostPin, tsePinSecondary))
        return builder.setPinList(arrayListOf(
                userIdentifierHeader,
                secondaryBearerHeader ?: ("" to "")
            ))
            .buildRetrofit(connectionTimeout)
            .create(service)
    }
    /**
     * Service on the TSE v2 URL with the user identifier and secondary bearer headers;
     * reports an expired token. Uses the builder's default timeout.
     */
    fun <T : Any> createV2Service(service: Class<T>, gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY): T {
        // No timeout is passed, so the builder's own default applies instead of 40000 ms.
        val builder = newRequest(ApiConfig.tseV2Url, gsonNaming, needsFailureCallback = true)
        if (!ApiConfig.debug)
            builder.setCertificatePins(listOf(tsePinPrimary, tseHostPin, tsePinSecondary))
        return builder.setPinList(arrayListOf(
                userIdentifierHeader,
                secondaryBearerHeader ?: ("" to "")
            ))
            .buildRetrofit()
            .create(service)
    }
    /**
     * Service on the API v2 URL with the caller token header.
     */
    fun <T : Any> createPublicService(service: Class<T>, gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY, connectionTimeout: Long = 40000L): T {
        // Not in debug mode, both API pins are applied as well as the extra host pin.
        val builder = newRequest(ApiConfig.apiV2Url, gsonNaming)

        if (!ApiConfig.debug) 
            builder.setCertificatePins(listOf(apiPinPrimary, apiHostPin, apiPinSecondary))
        return builder.setPinList(arrayListOf(callerTokenHeader))
            .buildRetrofit(connectionTimeout)
            .create(service)
    }
    /**
     * Service on the API v2 URL with the caller token and primary bearer headers;
     * reports an expired token.
     */
    fun <T : Any> createAuthorizedPublicService(service: Class<T>, gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY, connectionTimeout: Long = 40000L): T {
        val builder = newRequest(ApiConfig.apiV2Url, gsonNaming, needsFailureCallback = true)
        if (!ApiConfig.debug)
            builder.setCertificatePins(listOf(apiPinPrimary, apiHostPin, apiPinSecondary))
        return builder.setPinList(arrayListOf(
                callerTokenHeader,
                primaryBearerHeader ?: ("" to "")
            ))
            .buildRetrofit(connectionTimeout)
            .create(service)
    }
    /**
     * Service with a placeholder base URL, no extra headers and the builder's default timeout.
     */
    fun <T : Any> createPlainService(
        service: Class<T>,
        gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY,
        connectionTimeout: Long = 40000L
    ): T {
        // The placeholder base URL means callers must give full URLs; connectionTimeout is
        // accepted but not passed on.
        return newRequest("https://withoutUrl", gsonNaming)
            .setPinList(null)
            .buildRetrofit()
            .create(service)
    }

    /**
     * Service on the API v1 URL with the API key header; snake_case field names by default.
     */
    fun <T : Any> createApiKeyService(
        service: Class<T>,
        gsonNaming: FieldNamingPolicy = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES,
        connectionTimeout: Long = 40000L
    ): T {
        // No certificate pins are set on the API v1 host.
        return newRequest(ApiConfig.apiV1Url, gsonNaming, needsFailureCallback = false)
            .setPinList(arrayListOf(apiKeyHeader))
            .buildRetrofit(connectionTimeout)
            .create(service)
    }

    /**
     * Service on the static data URL, without extra headers.
     */
    fun <T : Any> createStaticService(
        service: Class<T>,
        gsonNaming: FieldNamingPolicy = FieldNamingPolicy.IDENTITY,
        connectionTimeout: Long = 40000L
    ): T {
        return newRequest(ApiConfig.staticUrl, gsonNaming, needsFailureCallback = false)
            .setPinList(null)
            .buildRetrofit(connectionTimeout)
            .create(service)
    }
}
