/*
 * Each test builds a flow from a suspend lambda, calls collect and then runOn with a scope, and
 * attaches callbacks. Because delivery is asynchronous, it then polls AppTesting.waitFor until a
 * callback has set a local. The first two tests call the shared BackEnd through Retrofit at
 * ApiConfig.apiV1Url, while the third answers from the lambda with no network.
 */
package app.data.repository

import app.network.ApiConfig
import app.network.ApiServiceBuilder
import app.network.FailureResult
import app.network.NetworkMonitor
import app.network.getErrorBodyField
import backend.BackEnd
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import retrofit2.http.GET
import testing.AppTesting

/**
 * The request-flow layer against the stand-in back end, reached through the asatrader.backend
 * setting: data is mapped for onSuccess, a refusal reaches onResult with the server's code and text, and an answer that
 * comes at once still reaches callbacks attached after runOn.
 */
@RunWith(AppTestRunner::class)
class TimedRequestFlowTest {
    /**
     * Shared back end; its state shapes the answers, and its received list records each request's
     * path.
     */
    private val backEnd = BackEnd.shared

    interface Api {
        @GET("service_status")
        suspend fun status(): Response<JsonObject>

        @GET("customer/baseData")
        suspend fun baseData(): Response<JsonObject>
    }

    /**
     * No sign-in happens in this class, and the second test expects baseData through this client
     * to be refused with 401.
     */
    private val api = ApiServiceBuilder(ApiConfig.apiV1Url).setGsonOptions().buildRetrofit().create(Api::class.java)

    @Before
    fun setUp() {
        // Initialized with the test application before each test, ahead of any flow.
        NetworkMonitor.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun mappedDataReachesOnSuccess() {
        // The status endpoint is expected to return this notice under the text key, which the data
        // mapper extracts for onSuccess.
        backEnd.state.criticalNotice = "سامانه در حال به روز رسانی است"
        var text = ""
        TimedStreamFlow<JsonObject, String> { api.status() }
            .withDataMapper { it.get("text").asString }
            .collect()
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .onSuccess { text = it }
        AppTesting.waitFor("the status") { text.isNotEmpty() }
        assertEquals("سامانه در حال به روز رسانی است", text)
        // Checks that the request went to the v1 base path.
        assertEquals("/api/v1/service_status", backEnd.received.last().path)
    }

    @Test
    fun refusalReachesOnResultWithServerCodeAndMessage() {
        var failure: FailureResult? = null
        TimedRequestFlow { api.baseData() }
            .collect()
            .runOn(CoroutineScope(Dispatchers.IO), null)
            .onResult { failure = it }
        AppTesting.waitFor("the refusal") { failure != null }
        assertEquals(401, failure?.code)
        assertEquals("unauthorized", failure?.getErrorBodyField())
    }

    @Test
    fun answerThatComesAtOnceReachesCallbacksAttachedAfterRunOn() {
        var text = ""
        var finished = false
        TimedRequestFlow { Response.success(JsonObject().apply { addProperty("text", "at once") }) }
            .collect()
            .runOn(CoroutineScope(Dispatchers.Main.immediate), null)
            .onSuccess { text = it.get("text").asString }
            .onFinished { finished = true }
        AppTesting.waitFor("the answer") { finished }
        assertEquals("at once", text)
    }
}
