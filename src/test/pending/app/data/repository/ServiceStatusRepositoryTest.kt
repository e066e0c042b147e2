package app.data.repository

import app.network.NetworkMonitor
import backend.BackEnd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The service-status check asks the stand-in back end, reached through the asatrader.backend setting. */
@RunWith(RobolectricTestRunner::class)
class ServiceStatusRepositoryTest {
    private val backEnd = BackEnd.shared

    @Before
    fun setUp() {
        NetworkMonitor.init(RuntimeEnvironment.getApplication())
        backEnd.state.criticalNotice = null
    }

    @Test
    fun criticalNoticeOfTheServerIsReported() {
        backEnd.state.criticalNotice = "سامانه تا ساعت ۱۰ در دسترس نیست"
        val status = runBlocking { ServiceStatusRepository().getServiceStatusList() }
        assertEquals(ServiceStatus.Critical("سامانه تا ساعت ۱۰ در دسترس نیست"), status)
        assertTrue(backEnd.received.any { it.path == "/api/v1/service_status" && it.header("API-Key") != null })
    }

    @Test
    fun noNoticeMeansNormalService() {
        assertEquals(ServiceStatus.NormalServiceStatus, runBlocking { ServiceStatusRepository().getServiceStatusList() })
    }
}
