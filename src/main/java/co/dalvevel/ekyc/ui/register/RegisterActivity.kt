/*
 * Hosts the registration fragments and, as their ProfileListener, shows the loading view while a
 * request runs and hides it when the result arrives.
 */
package co.dalvevel.ekyc.ui.register

import android.os.Bundle
import android.view.View
import activity.BaseActivity
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.profile.ProfileListener

/** Registration of the mobile number: hosts nav_register (number, then its one-time code). */
class RegisterActivity : BaseActivity(), ProfileListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
    }

    override fun onAcceptClicked() {
        findViewById<View>(R.id.loading).visibility = View.VISIBLE
    }

    override fun onRequestFinished() {
        // INVISIBLE keeps the view's space in the layout, so nothing shifts.
        findViewById<View>(R.id.loading).visibility = View.INVISIBLE
    }
}
