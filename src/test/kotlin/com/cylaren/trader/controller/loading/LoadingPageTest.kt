/*
 * Checks LoadingPage after sign-in. On success it stores the server's base data and instruments,
 * asks for the assets and then starts HomePage. If the server rejects the session's token, it
 * starts LoginPage instead. Choreographer frames are paused before each test, as its comment says.
 */
package com.cylaren.trader.controller.loading

import app.data.instrument.InstrumentRepository
import app.data.repository.AssetRepository
import app.data.repository.CustomerRepository
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.user.LoginPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testing.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import testing.AppTesting

@RunWith(AppTestRunner::class)
class LoadingPageTest {
    /** The star animations repeat for ever: their frames follow the test clock instead of running at once. */
    @Before
    fun framesOnClock() = ShadowChoreographer.setPaused(true)

    @Test
    fun loadsBaseDataInstrumentsAndAssetsThenOpensHome() {
        // AppTesting.signIn returns the intent LoadingPage is started with.
        val loading = Robolectric.buildActivity(LoadingPage::class.java, AppTesting.signIn()).setup().get()
        // Peeks so the wait leaves the intent in place for the next line to take.
        AppTesting.waitFor("HomePage started") { shadowOf(loading).peekNextStartedActivity() != null }
        assertEquals(HomePage::class.java.name, shadowOf(loading).nextStartedActivity.component?.className)
        val s = AppTesting.server.state
        // The stored base data carries the same instrument version as the server.
        assertEquals(s.instrumentVersion, CustomerRepository.getBaseData()?.instrumentLastVersion)
        // Compared as sets of isin, so order and duplicates are not checked.
        assertEquals(s.instruments.map { it.isin }.toSet(), InstrumentRepository.getAll().map { it.isin }.toSet())
        assertTrue(AppTesting.server.received.any { it.path == "/api/v1/myPortfolio/asset" })
        // Set above zero only once assets have been loaded.
        assertTrue(AssetRepository.lastUpdated > 0)
    }

    @Test
    fun refusedBaseDataSendsBackToLogin() {
        val intent = AppTesting.signIn()
        // Clearing the server's tokens after sign-in leaves the session's token unknown, so the
        // base-data call is refused.
        AppTesting.server.state.tokens.clear()
        val loading = Robolectric.buildActivity(LoadingPage::class.java, intent).setup().get()
        AppTesting.waitFor("LoginPage started") { shadowOf(loading).peekNextStartedActivity() != null }
        assertEquals(LoginPage::class.java.name, shadowOf(loading).nextStartedActivity.component?.className)
    }
}
