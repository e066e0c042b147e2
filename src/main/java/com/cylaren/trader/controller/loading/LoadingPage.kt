/*
 * Plays a starfield, flame and ship scene while it bootstraps session data, then leaves through
 * one of two animated exits. fetchInitialData loads base data, and on success checkSessionAndLoad
 * reuses or downloads the instrument CSV by version before loadMarketData starts the asset fetch
 * and routing. The success exit (delayThen) waits 2 s, flies the ship in and up, fades the screen
 * and opens HomePage or ForeignConnectionPage. The failure exit (scheduleShipFall) waits 2 s,
 * drops the ship, fades and opens LoginPage. Stars loop on their own through a companion listener
 * that respawns each one at the top.
 */
package com.cylaren.trader.controller.loading

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.club.ClubProfileRepository
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import com.cylaren.trader.controller.user.ForeignConnectionPage
import com.cylaren.trader.controller.user.LoginPage
import app.data.instrument.InstrumentCsvRepository
import app.data.instrument.InstrumentRepository
import app.market.MarketCommissionRepository
import velbevex.VelbeVexRepository as TypicalMessageManager
import app.order2.InitialBidRepository
import app.order2.PushManager
import app.data.repository.AssetRepository
import app.data.repository.CustomerRepository
import app.data.repository.ErrorLogger
import app.data.repository.ServerTimeRepository
import app.context.ViewIds
import activity.BaseActivity
import app.settings.TradingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.ui.animation.AnimationListeners
import util.ViewUtils
import kotlin.math.abs
import kotlin.random.Random

/**
 * Animated loading screen that doubles as the data bootstrap point.
 *
 * On each launch: plays ship animations, fetches initial data
 * (base data, instruments, assets), then routes the user to the home page
 * (or the foreign connection page), or to the login page when loading fails.
 */
class LoadingPage : BaseActivity() {

    /**
     * Held so onDestroy can cancel the infinite blink; once start() runs, an INFINITE animator
     * does not stop by itself.
     */
    var noticeAnimator: ObjectAnimator? = null
    val messageManager = TypicalMessageManager()

    // ── Lifecycle ────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        // Dropped here and restored by reconnectIfIdle only after base data loads successfully.
        PushManager.disconnect()
        startBaseAnimation()
        startNoticeBlink()
        loadConfig()
        fetchInitialData()
        initServices()
        prefetchResources()
    }

    override fun onDestroy() {
        // Cancelled before super so the repeating alpha animation stops together with the
        // activity.
        noticeAnimator?.cancel()
        super.onDestroy()
    }

    // ── Data loading ─────────────────────────────────────────────────

    fun loadMarketData() {
        // fetchAsset is launched but not awaited: routing via checkForeignConnection starts right
        // after, in parallel with the asset request.
        val settings = getSession()
        AssetRepository()
            .fetchAsset(
                settings.isHideZeroAssets(),
                settings.isCalcByLastPrice(),
                settings.isCalcByTotalShares()
            )
            .runOn(lifecycleScope, this)
            .addHandler(ErrorLogger("loadingPage"))
        checkForeignConnection()
    }

    fun fetchInitialData() {
        CustomerRepository()
            .baseDataFlow()
            .addHandler(ErrorLogger("loadingPage"))
            .runOn(lifecycleScope, this)
            .onSuccess {
                // Resets the cached club name on each successful bootstrap; the other steps here
                // depend on base data now being available.
                ClubProfileRepository.cachedName = ""
                PushManager.reconnectIfIdle()
                checkSessionAndLoad()
                MarketCommissionRepository().refreshIfStale(lifecycleScope)
            }
            .onResult { scheduleShipFall() }
    }

    fun checkSessionAndLoad() {
        // Stops silently when base data is absent, so neither exit is triggered from this method.
        val baseData = CustomerRepository.getBaseData() ?: return

        val serverVersion = baseData.instrumentLastVersion
        val clientVersion = getSession().getInstrumentsVersion()

        // The download is skipped only when the stored version equals the server version and the
        // local file loads; a mismatch or an unreadable file forces a fresh CSV fetch.
        if (serverVersion == clientVersion && InstrumentRepository.loadFromFile()) {
            loadMarketData()
        } else {
            InstrumentCsvRepository()
                .getList()
                .addHandler(ErrorLogger("loadingPage"))
                .runOn(lifecycleScope, this)
                .onSuccess {
                    // The CSV is saved and the version recorded before loadFromFile, so that call
                    // reads the new data; if it still fails, the failure exit runs.
                    getSession().setInstrumentsCsv(it)
                    getSession().setInstrumentsVersion(baseData.instrumentLastVersion)
                    if (InstrumentRepository.loadFromFile()) loadMarketData() else scheduleShipFall()
                }
                .onResult {
                    scheduleShipFall()
                }
        }
    }

    fun loadConfig() {
        // Fired alongside the other requests, tied to lifecycleScope, with no result handling
        // here.
        messageManager.getListFromService().runOn(lifecycleScope, null)
    }

    // ── Prefetch ─────────────────────────────────────────────────────

    fun prefetchResources() {
        // Runs in a scope created here on Dispatchers.IO instead of lifecycleScope.
        ServerTimeRepository.createRequest()
            .addHandler(ErrorLogger("loadingPage"))
            .runOn(CoroutineScope(Dispatchers.IO), null)
    }

    fun initServices() {
        // Only starts the refresh; this screen does not wait for it before routing.
        InitialBidRepository.instance.refreshInitialBids()
    }

    // ── Animation helpers ────────────────────────────────────────────

    fun getSession() = TradingSettings

    fun startNoticeBlink() {
        // Fades the notice between full and 10% alpha over 800 ms, then reverses, so one complete
        // blink takes 1600 ms and repeats until cancelled.
        noticeAnimator = ObjectAnimator.ofFloat(findViewById<TextView>(ViewIds.noticeTextView), "alpha", 1f, 0.1f).apply {
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            duration = 800
            start()
        }
    }

    fun startBaseAnimation() {
        // The star views are added to baseLayout and keep respawning for as long as that layout
        // exists.
        spawnStars(findViewById(ViewIds.baseLayout))
        findViewById<ImageView>(ViewIds.flameLayout)
            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_fire_greate))
    }

    fun checkForeignConnection() {
        // The boolean result is ignored here; the instruments are reloaded from the file before
        // either destination opens.
        InstrumentRepository.loadFromFile()

        // A VPN interface routes to ForeignConnectionPage instead of HomePage.
        if (ForeignConnectionPage.hasVpnInterface()) {
            openForeignConnection()
        } else {
            openHomePage()
        }
    }

    fun openForeignConnection() {
        delayThen {
            // finish runs before the new activity is started, so this screen is not left on the
            // back stack.
            finish()
            startActivity2(ForeignConnectionPage::class.java)
        }
    }

    fun openHomePage() {
        delayThen {
            // Forwards any "isin" extra received by this screen to HomePage, or an empty string
            // when there is none.
            val isin = intent.extras?.getString("isin") ?: ""
            val intent = Intent(this, HomePage::class.java).putExtra("isin", isin)
            // CLEAR_TASK together with NEW_TASK empties the task, so HomePage becomes its root and
            // back cannot return to loading.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    fun delayThen(action: () -> Unit) {
        // The 2000 ms pause keeps the ship on screen briefly before the exit sequence fly-in,
        // move-up, fade, then action.
        Handler().postDelayed({ flyShipIn(action) }, 2000)
    }

    fun flyShipIn(onComplete: () -> Unit) {
        val animation = AnimationUtils.loadAnimation(this, R.anim.animation_ship_fly)
        // Each step starts the next from its end callback, so the action runs only after every
        // animation has finished.
        animation.setAnimationListener(AnimationListeners.createAnimationListener { moveShipUp(onComplete) })
        findViewById<RelativeLayout>(ViewIds.layoutShip).startAnimation(animation)
    }

    fun moveShipUp(onComplete: () -> Unit) {
        findViewById<RelativeLayout>(ViewIds.layoutShip)
            .animate()
            .translationY(-ViewUtils.screenHeight().toFloat())
            .setDuration(300)
            .setListener(AnimationListeners.createAnimatorListener { fadeInLayout(onComplete) })
            .start()
    }

    fun fadeInLayout(onComplete: () -> Unit) {
        findViewById<ImageView>(ViewIds.fadeLayout)
            .animate()
            .alpha(1f)
            .setListener(AnimationListeners.createAnimatorListener { onComplete() })
            .start()
    }

    fun scheduleShipFall() {
        // Same 2000 ms pause as delayThen, but it leads to the falling sequence and the login
        // page.
        Handler().postDelayed({ playFallAnimation() }, 2000)
    }

    fun playFallAnimation() {
        findViewById<ImageView>(ViewIds.flameLayout)
            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_fire_small))

        val fall = AnimationUtils.loadAnimation(this, R.anim.animation_ship_fall)
        fall.setAnimationListener(AnimationListeners.createAnimationListener { moveShipDown() })
        findViewById<RelativeLayout>(ViewIds.layoutShip).startAnimation(fall)
    }

    fun moveShipDown() {
        findViewById<RelativeLayout>(ViewIds.layoutShip)
            .animate()
            .translationY(ViewUtils.screenHeight().toFloat())
            .setDuration(500)
            .setListener(AnimationListeners.createAnimatorListener { fadeOutScene() })
            .start()
    }

    fun fadeOutScene() {
        findViewById<ImageView>(ViewIds.fadeLayout)
            .animate()
            .alpha(1f)
            .setListener(AnimationListeners.createAnimatorListener { openLoginPage() })
            .start()
    }

    fun openLoginPage() {
        startActivity2(LoginPage::class.java)
        finish()
    }

    // ── Companion: procedural starfield ──────────────────────────────

    companion object {

        /**
         * Horizontal position of the most recently spawned star, shared across all spawns to keep
         * neighbouring stars apart.
         */
        var starX = 0f

        fun spawnStars(parent: ViewGroup, totalTime: Long = 10000) {
            starX = 0f

            // Each preset is [drawable, size in dp, star count, speed divisor]; a travel duration
            // is totalTime / divisor, so with 10000 ms the big stars take 3333 ms, medium 1250 ms
            // and small 500 ms.
            val bigStar    = arrayListOf(R.drawable.image_circle_far,    15, 15, 3)
            val mediumStar = arrayListOf(R.drawable.image_circle_middle, 25, 5,  8)
            val smallStar  = arrayListOf(R.drawable.image_circle_near,   40, 5,  20)

            val starPresets = arrayListOf(bigStar, mediumStar, smallStar)

            for (arr in starPresets) {
                for (i in 1..arr[2]) {
                    val resId = arr[0]
                    val size  = ViewUtils.dpToPx(arr[1])
                    // Spreads the first stars evenly down the screen: with 3 stars and a height of
                    // 1800 px they start at 600, 1200 and 1800 px.
                    val startY = (i * ViewUtils.screenHeight()).toFloat() / arr[2]
                    spawnStar(parent, resId, size, startY, (totalTime / arr[3]).toInt())
                }
            }
        }

        fun spawnStar(parent: ViewGroup, resId: Int, size: Int, startY: Float, duration: Int) {
            val image = ImageView(parent.context)
            image.layoutParams = RelativeLayout.LayoutParams(size, size)
            image.setImageResource(resId)
            parent.addView(image)

            var starXSpace = Random.nextFloat()
            // A random x within 0.4 of the previous star is moved 0.4 further and wrapped into
            // 0..1: after 0.5, a roll of 0.8 becomes 1.2, then 0.2.
            if (abs(starXSpace - starX) <= 0.4) {
                starXSpace += 0.4f
                if (starXSpace > 1.0f) starXSpace -= 1.0f
            }
            starX = starXSpace

            val relativeAnimationHeight = startY / ViewUtils.screenHeight()
            val animation = TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, starXSpace,
                Animation.RELATIVE_TO_PARENT, starXSpace,
                Animation.RELATIVE_TO_PARENT, relativeAnimationHeight,
                Animation.RELATIVE_TO_PARENT, 1f
            )

            // Scales the duration by the distance left, so speed stays constant: starting at 1/3
            // height with 3333 ms gives about 2222 ms; a star starting at the bottom ends at once.
            animation.duration = ((1.0 - relativeAnimationHeight) * duration).toLong()
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(StarLoopListener(parent, image, resId, size, duration))
            image.startAnimation(animation)
        }

        class StarLoopListener(
            private val parent: ViewGroup,
            private val image: ImageView,
            private val resId: Int,
            private val size: Int,
            private val duration: Int
        ) : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                parent.removeView(image)
                // Respawns at -size px, just above the top edge, so the relative start is slightly
                // negative and the pass lasts a little longer than duration; this loop never stops
                // on its own.
                spawnStar(parent, resId, size, -size.toFloat(), duration)
            }
        }
    }
}
