/*
 * Shows the app version, waits 1500 ms, then routes the user on login state. The login flow from
 * DashboardViewModel is turned into LiveData collected on the IO dispatcher and observed on this
 * activity's lifecycle. Each value opens HomeActivity when true or RegisterActivity when false,
 * then closes the splash.
 */
package co.dalvevel.ekyc.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.asLiveData
import activity.BaseActivity
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.ui.home.HomeActivity
import co.dalvevel.ekyc.ui.register.RegisterActivity
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.Dispatchers
import org.koin.androidx.viewmodel.ext.android.viewModel
import co.dalvevel.ekyc.util.VersionProvider
import co.dalvevel.ekyc.viewmodel.DashboardViewModel

class SplashActivity : BaseActivity() {

    private val viewModel: DashboardViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Display version info
        findViewById<MaterialTextView>(R.id.tvVersion).text =
            VersionProvider.getVersionText(this)

        // Handler() binds to the current thread's looper, so checkLoginState runs on the main
        // thread after the 1500 ms delay, as observe requires.
        Handler().postDelayed({
            checkLoginState()
        }, 1500)
    }

    private fun checkLoginState() {
        viewModel.observeLoginState().asLiveData(Dispatchers.IO).observe(this) { isLoggedIn ->
            navigateNext(isLoggedIn)
        }
    }

    private fun navigateNext(isLoggedIn: Boolean) {
        val intent = if (isLoggedIn) {
            Intent(this, HomeActivity::class.java)
        } else {
            Intent(this, RegisterActivity::class.java)
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }
}
