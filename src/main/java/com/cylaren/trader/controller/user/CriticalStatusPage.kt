/*
 * Full-screen page for a service outage: a star field, an astronaut drifting away and the error
 * text passed in the "text" extra. onCreate reads the message and then draws the screen. Each
 * resume after the first asks ServiceStatusRepository for the current status and closes the page
 * when it reports normal service.
 */
package com.cylaren.trader.controller.user

import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.secondsToMillis
import com.cylaren.trader.controller.loading.LoadingPage
import kotlinx.coroutines.launch
import app.data.repository.ServiceStatus
import app.data.repository.ServiceStatusRepository
import app.context.ViewIds

class CriticalStatusPage : BaseActivity() {
    /**
     * The first onResume follows onCreate directly; this flag lets the status check run only when
     * the user comes back to the page.
     */
    private var firstResume = true
    /**
     * Stays at its initial value when the intent carries no "text" extra.
     */
    private var errorMessage = ""

    private fun startAstronautAnimation() {
        // Starts the image 600 px off the left edge so it enters from outside the screen.
        findViewById<ImageView>(ViewIds.astronautImageView).x = -600f

        val baseLayout = findViewById<RelativeLayout>(ViewIds.baseLayout)

        // Wait for the layout so its size is known before animating
        if (!ViewCompat.isLaidOut(baseLayout) || baseLayout.isLayoutRequested) {
            baseLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    findViewById<ImageView>(ViewIds.astronautImageView).animate()
                        .translationX(findViewById<RelativeLayout>(ViewIds.baseLayout).width.toFloat())
                        .translationY(-findViewById<RelativeLayout>(ViewIds.baseLayout).height.toFloat())
                        .scaleX(0.35f)
                        .scaleY(0.35f)
                        .rotationBy(-180f)
                        .setInterpolator(DecelerateInterpolator())
                        .setDuration(30.secondsToMillis()).start()
                }
            })
            return
        }

        // Same animation as the listener branch. With a 1080x1920 base layout the image ends at
        // translationX 1080 and translationY -1920, up and to the right, at 35% size after turning
        // 180° counter-clockwise over 30 seconds.
        findViewById<ImageView>(ViewIds.astronautImageView).animate()
            .translationX(findViewById<RelativeLayout>(ViewIds.baseLayout).width.toFloat())
            .translationY(-findViewById<RelativeLayout>(ViewIds.baseLayout).height.toFloat())
            .scaleX(0.35f)
            .scaleY(0.35f)
            .rotationBy(-180f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(30.secondsToMillis()).start()
    }

    private fun showErrorText() {
        // The text is hidden before it is set, so the message never shows unfaded; it fades in one
        // second later.
        findViewById<TextView>(ViewIds.errorTextView).hide()
        findViewById<TextView>(ViewIds.errorTextView).text = errorMessage

        postDelayed2(1.secondsToMillis()) {
            findViewById<TextView>(ViewIds.errorTextView).fadeIn()
        }
    }

    private fun setupScreen() {
        val baseLayout = findViewById<RelativeLayout>(ViewIds.baseLayout)

        // Stars are added to the same base layout the astronaut animation measures.
        LoadingPage.spawnStars(baseLayout, 500000)
        startAstronautAnimation()
        showErrorText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_critical_status)

        loadErrorMessage()
        // loadErrorMessage must run first, because showErrorText reads errorMessage.
        setupScreen()
    }

    override fun onResume() {
        super.onResume()

        if (firstResume) {
            firstResume = false
            return
        }

        // Close the page once the service is back to normal
        lifecycleScope.launch {
            val response = ServiceStatusRepository().getServiceStatusList()
            // Any other status keeps the page open until the next resume checks again.
            if (response is ServiceStatus.NormalServiceStatus) {
                showMessage(getString(R.string.app_is_available_now))
                finish()
            }
        }
    }

    private fun loadErrorMessage(): Boolean {
        try {
            // A missing extras bundle or "text" key throws on !!, is caught, and the method
            // returns false.
            errorMessage = intent.extras!!.getString("text")!!
            return true
        } catch (ignored: Exception) {
        }

        return false
    }

    /**
     * Does not call super, so the back key leaves this page open; finish() in onResume closes it.
     */
    override fun onBackPressed() {
    }
}
