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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import retrofit2.http.GET
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The request-flow layer against the stand-in back end, reached through the asatrader.backend
 * setting: data is mapped for onSuccess, a refusal reaches onResult with the server's code and text.
 */
@RunWith(RobolectricTestRunner::class)
class TimedRequestFlowTest {
    private val backEnd = BackEnd.shared

    interface Api {
        @GET("service_status")
        suspend fun status(): Response<JsonObject>

        @GET("customer/baseData")
        suspend fun baseData(): Response<JsonObject>
    }

    private val api = ApiServiceBuilder(ApiConfig.apiV1Url).setGsonOptions().buildRetrofit().create(Api::class.java)

    @Before
    fun setUp() {
        NetworkMonitor.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun mappedDataReachesOnSuccess() {
        backEnd.state.criticalNotice = "سامانه در حال به روز رسانی است"
        val done = CountDownLatch(1)
        var text = ""
        TimedStreamFlow<JsonObject, String> { api.status() }
            .withDataMapper { it.get("text").asString }
            .collect()
            .onSuccess { text = it }
            .onFinished { done.countDown() }
            .runOn(CoroutineScope(Dispatchers.IO), null)
        done.await(10, TimeUnit.SECONDS)
        assertEquals("سامانه در حال به روز رسانی است", text)
        assertEquals("/api/v1/service_status", backEnd.received.last().path)
    }

    @Test
    fun refusalReachesOnResultWithServerCodeAndMessage() {
        val done = CountDownLatch(1)
        var failure: FailureResult? = null
        TimedRequestFlow { api.baseData() }
            .collect()
            .onResult { failure = it }
            .onFinished { done.countDown() }
            .runOn(CoroutineScope(Dispatchers.IO), null)
        done.await(10, TimeUnit.SECONDS)
        assertEquals(401, failure?.code)
        assertEquals("unauthorized", failure?.getErrorBodyField())
    }
}
