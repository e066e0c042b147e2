/*
 * Runs the identity-verification flow in one activity. It reads a process id from a deep link's
 * "process" query parameter or from an extra, then either starts a new process or asks the view
 * model for the state of an existing one. With no id, a stored timestamp and delay decide whether
 * a new process may start now; a wait of a minute or more shows an error dialog that closes the
 * activity. With an id, the processState observer maps the first reported step to a start
 * destination and its arguments, and showFragment rebuilds the navigation graph around that
 * destination and sets up the toolbar again. The process id is kept as an extra on the activity's
 * intent so that the observer can read it later.
 */
package co.dalvevel.ekyc.ui.kyc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.annotation.IdRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import activity.BaseActivity
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper.errorDialog
import co.dalvevel.ekyc.R
import co.dalvevel.ekyc.network.model.InquiryProcessStepResponse
import co.dalvevel.ekyc.network.model.ProcessStepStatus
import co.dalvevel.ekyc.network.model.StepStatus
import com.google.android.material.appbar.MaterialToolbar
import co.dalvevel.ekyc.viewmodel.KycViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import co.dalvevel.ekyc.storage.DataProvider
import co.dalvevel.ekyc.util.handleApiResult
import kotlin.math.round

/**
 * Hosts the KYC navigation flow and picks its start destination from the process state.
 * --------------------------------------------------------------------------------------------
 */
class KYCActivity : BaseActivity(), KYCFragment.NavigationListener {

    companion object {
        /** @property INITIAL_VALUE - the initial value of variables. */
        const val INITIAL_VALUE = 0
    }

    //--------------------------------------  Members  --------------------------------------//
    // region Members

    /** @property processViewModel - the process viewModel.  */
    val processViewModel: KycViewModel by viewModel()

    /** @property navGraph - the navigation graph, inflated anew each time it is read. */
    private val navGraph: NavGraph
        get() = navController.navInflater.inflate(R.xml.nav_kyc)

    /** @property navController - the navigation controller of the KYC nav host. */
    val navController: NavController
        get() =
            (supportFragmentManager.findFragmentById(R.id.nav_host_kyc) as NavHostFragment)
                .navController

    //endregion

    //------------------------------------  Initializer  ------------------------------------//
    // region Initializer

    /** Component initialisation section. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before handleProcessId, because that path can call showFragment,
        // which looks up the nav host fragment and the toolbar in this layout.
        setContentView(co.dalvevel.ekyc.R.layout.activity_kyc)

        // in intent both deeplink and launching intent can be used.
        val processId = intent?.data?.getQueryParameter("process") ?: intent?.getStringExtra("ExtraProcessId")

        // handle process id and process
        handleProcessId(processId)

        // The observer is registered after handleProcessId, so the state request for a given id is
        // already sent when observation starts.
        observeProcessState()

        // Permissions are requested on every creation, including recreation, and the answer
        // arrives in onRequestPermissionsResult under code 1001.
        requestRecordAndCameraPermissions()

    }

    //endregion

    //---------------------------------------  Methods  --------------------------------------//
    // region Methods

    /**
     *  After permission decision has been made, this method checks whether user has granted the permission or not.  */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1001 is the request code used in requestRecordAndCameraPermissions.
        if (requestCode == 1001) {
            for (permission in permissions) {
                // This checks the current grant state of each requested permission instead of
                // reading grantResults.
                if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // A true rationale flag means the user denied the permission but can still be
                    // asked again, so the dialog is built with exit = false; otherwise exit =
                    // true.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        errorDialog(PermissionRationale(context = this, exit = false))
                            .show(supportFragmentManager, null)
                        // Returning at the first denied permission means at most one dialog is
                        // shown, even when both permissions were refused.
                        return
                    } else {
                          //  user has selected "NEVER SHOW AGAIN".
                        errorDialog(
                            PermissionRationale(context = this, exit = true)
                        ).show(supportFragmentManager, null)
                        return
                    }
                }
                //  permission already granted.
            }
        }
    }

    /**
     *  Starts a new process when the id is null or empty, otherwise loads the state of the given process.
     *  @param processId - the process id to handle.    */
    fun handleProcessId(processId: String?) {
        // check for process Id.
        if (processId.isNullOrEmpty()) {
            // process id is empty or null.

            //  rate limiting functionality.
            val dataProvider: DataProvider = processViewModel.dataProvider
            // The stored time is compared with System.currentTimeMillis, so it is in milliseconds;
            // a missing key reads as 0.
            val lastReqTime: Long = dataProvider.preferences.getLong("time", 0L)
            // The delay is subtracted from elapsed whole seconds, so it is in seconds; a missing
            // key reads as 0 and turns the limit off.
            val delay: Int = dataProvider.preferences.getInt("delay", 0)
            // Remaining wait in seconds, clamped at 0. For example, 120 000 ms elapsed with a
            // delay of 600 gives 600 - 120 = 480 seconds.
            val seconds = lastReqTime.let {
                if (it == 0L || delay == 0)
                    0L
                else {
                    val current = System.currentTimeMillis()
                    val duration = current - it
                    val passedSeconds = duration / 1000
                    (delay.toLong() - passedSeconds).coerceAtLeast(0)
                }
            }
            // The wait is rounded to whole minutes: 480 seconds gives 8, while a remaining 29
            // seconds gives 0.48, which rounds to 0 and lets a new process start.
            val minutes = round(seconds / 60f).toInt()

            if (minutes > 0) {

                // Both dialog buttons close the activity, so no process starts while the limit is
                // active.
                errorDialog {
                    message = getString(R.string.err_rate_limit, minutes)
                    positiveAction = { finish() }
                    negativeAction = { finish() }
                }.show(supportFragmentManager, null)
            } else {
               // A missing extra becomes an empty string, so the view model never receives null
               // here.
               val nationalCodeExtraValue = intent?.getStringExtra("ExtraNationalCode").orEmpty()
                processViewModel.nationalCode = nationalCodeExtraValue

                val mobileExtraValue = intent?.getStringExtra("ExtraMobile").orEmpty()
                processViewModel.mobile = mobileExtraValue

                showFragment(R.id.initialUserDataFragment, null)
            }
        } else {
            // The returned validity flag is ignored on this path; the observer calls setProcessId
            // again and uses the result there.
            processViewModel.setProcessId(processId)

            findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE

            // The id is stored on getIntent(), and the observer later reads it back from there, so
            // it must be written before the state request. After onNewIntent this is still the
            // first launching intent, because setIntent is not called.
            intent.putExtra("ExtraProcessId", processId)
            processViewModel.getProcessState(processId)
        }
    }

    /**
     * Sets up navigation and navigates to the specified fragment.
     *
     * @param fragmentId the id of the destination to be shown
     * @param bundle nullable arguments to be passed
     */
    fun showFragment(@IdRes fragmentId: Int, bundle: Bundle?) {
        // A new graph with the chosen start destination rebuilds the back stack, so the chosen
        // screen becomes the root (the graph already set, set again, would leave the screens as they are).
        navController.setGraph(navGraph.apply { setStartDestination(fragmentId) }, bundle)
        // Hides the process-loading layout and shows the nav host only once a destination is
        // chosen.
        findViewById<LinearLayout>(R.id.layoutProcessLoading)?.visibility = View.INVISIBLE
        findViewById<FragmentContainerView>(R.id.nav_host_kyc)?.visibility = View.VISIBLE

        // Runs on every navigation reset, so the action bar is bound to the newly set graph.
        setupToolbar()
    }

    /**
     *  Runtime permission requests for microphone and camera is handled here.    */
    fun requestRecordAndCameraPermissions() {

        // Both permissions go in one request, so a single onRequestPermissionsResult call covers
        // them.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
            ),
            1001
        )
    }

    /**
     * setupToolbar - sets up the app bar with navigation controller
     */
    fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))

        // Built from the current graph, so the top-level destination is whichever start
        // destination showFragment just set.
        val appBarConfiguration = AppBarConfiguration
            .Builder(
                navController.graph
            )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false
            }
            .build()

        NavigationUI.setupActionBarWithNavController(
            this,
            navController,
            appBarConfiguration
        )
        // The title is blanked here, and the listener added below blanks it again on each
        // destination change.
        supportActionBar?.title = ""
        (findViewById<MaterialToolbar>(R.id.toolbar))?.setTitleTextColor(Color.WHITE)
        // The theme's homeAsUpIndicator attribute is resolved to a drawable resource id and set
        // directly as the toolbar's navigation icon.
        val typedValue = TypedValue()
        this.findViewById<MaterialToolbar>(R.id.toolbar).context.theme.resolveAttribute(
            android.R.attr.homeAsUpIndicator, typedValue, true
        )
        val drawableResourceId = typedValue.resourceId
        (findViewById<MaterialToolbar>(R.id.toolbar))?.navigationIcon = ContextCompat.getDrawable(
            findViewById<MaterialToolbar>(R.id.toolbar).context, drawableResourceId
        )

        // Each setupToolbar call adds one more listener to the same controller; every one of them
        // only clears the title.
        navController.addOnDestinationChangedListener { _, _, _ ->
            findViewById<MaterialToolbar>(R.id.toolbar).title = ""
        }
    }

    fun observeProcessState() {
        // The observer is tied to this activity's lifecycle. The loading bar is hidden only on
        // success; on failure it stays as it is until the failure handler navigates.
        processViewModel.processState.observe(this) { ekycResult ->
            if (ekycResult.isSuccess)
                findViewById<ProgressBar>(R.id.loading)?.visibility = View.INVISIBLE

            handleApiResult(
                supportFragmentManager,
                ekycResult,
                fun(data: InquiryProcessStepResponse?) {

                    // Only the first entry of steps is used. Null data or an empty list gives a
                    // null step, which falls into the else branches below.
                    val stepStatus = data?.steps?.firstOrNull()

                    // The validity flag returned here picks the fallback message in the failure
                    // branch.
                    val isValidId = processViewModel.setProcessId(
                        intent?.getStringExtra(
                            "ExtraProcessId"
                        )
                    )

                    val bundle = Bundle()

                    // A FAILED step or a missing nextStepToken always ends on the result screen.
                    // Null data also comes here, because its token is null.
                    if (stepStatus?.stepStatus == ProcessStepStatus.FAILED || data?.nextStepToken.isNullOrEmpty()) {
                        bundle.putString(
                            "message",
                            when (stepStatus?.step) {
                                // In this branch a payment step means the payment failed; outside
                                // this branch PAYMENT_DONE continues to data sending instead.
                                StepStatus.PAYMENT_VERIFIED,
                                StepStatus.PAYMENT_DONE,
                                ->
                                    getString(
                                        R.string.err_payment_failed
                                    )

                                // A null message is passed for a failed automatic check.
                                StepStatus.AUTO_KYC_DONE -> null

                                else -> {
                                    // The message is a fixed literal that depends on whether
                                    // setProcessId accepted the id.
                                    if (!isValidId)
                                        "فرایند مورد نظر یافت نشد."
                                    else
                                        "خطا"
                                }
                            }
                        )
                        showFragment(R.id.resultFragment, bundle)
                        // The return skips the step mapping below.
                        return
                    }

                    when (stepStatus?.step) {
                        // Reached only when the step has not failed and a next-step token exists,
                        // so payment is pending, not rejected.
                        StepStatus.REQUEST_PAYMENT -> {
                            bundle.putString(
                                "message",
                                getString(R.string.payment_not_verified_yet)
                            )
                            showFragment(R.id.resultFragment, bundle)
                            return
                        }

                        StepStatus.PAYMENT_DONE -> {
                            // The send-data screen receives the id under the key "processId",
                            // while the human-result screen below receives it under
                            // "ExtraProcessId".
                            bundle.putString(
                                "processId", intent?.getStringExtra(
                                    "ExtraProcessId"
                                )
                            )
                            showFragment(R.id.sendDataFragment, bundle)
                        }

                        StepStatus.AUTO_KYC_START -> {
                            // A check this view model is already running is not sent again.
                            if (!processViewModel.hasPendingProcess(intent?.getStringExtra("ExtraProcessId").orEmpty()))
                                processViewModel.sendData()
                            // The flags query, upload and sign tell the destination which stage it
                            // is opened for; each branch sets exactly one of them.
                            bundle.putBoolean("query", true)
                            showFragment(R.id.sendDataFragment, bundle)
                        }

                        StepStatus.AUTO_KYC_DONE -> {
                            bundle.putBoolean("upload", true)
                            showFragment(R.id.sendDataFragment, bundle)
                        }

                        StepStatus.UPLOAD -> {
                            bundle.putBoolean("sign", true)
                            showFragment(R.id.agreementFragment, bundle)
                        }

                        // Both steps wait on a person, so they share one destination and receive
                        // the process id.
                        StepStatus.SIGN_CONTRACT,
                        StepStatus.MANUAL_INSPECTION,
                        -> {
                                bundle.putString(
                                    "ExtraProcessId", intent?.getStringExtra(
                                        "ExtraProcessId"
                                    )
                            )
                            showFragment(R.id.humanResultFragment, bundle)
                        }

                        // SEJAM_SYNCED and END differ only in their message; both show the accept
                        // icon.
                        StepStatus.SEJAM_SYNCED -> {
                            bundle.putString(
                                "message",
                                getString(R.string.message_sejam_synced)
                            )
                            bundle.putInt("image", R.drawable.ic_human_accept_64dp)
                            showFragment(R.id.resultFragment, bundle)
                        }

                        StepStatus.END -> {
                            bundle.putString(
                                "message",
                                getString(R.string.message_end)
                            )
                            bundle.putInt("image", R.drawable.ic_human_accept_64dp)
                            showFragment(R.id.resultFragment, bundle)
                        }

                        else -> {
                            // Any step not listed above shows a fixed literal message on the
                            // result screen.
                            bundle.putString("message", "خطا")
                            showFragment(R.id.resultFragment, bundle)
                        }
                    }
                },
                onFailure = { _ ->
                    // on failure, show the initial user data fragment.
                    val nationalCodeExtraValue =
                        intent?.getStringExtra("ExtraNationalCode").orEmpty()
                    processViewModel.nationalCode = nationalCodeExtraValue

                    showFragment(R.id.initialUserDataFragment, null)
                },
                changeState = true
            )

        }
    }
    //endregion

    override fun onContinue() {
        // The three navigation callbacks only switch the loading bar: onContinue hides it but
        // keeps its space, onRetry shows it, and onCancel removes it from the layout.
        findViewById<ProgressBar>(R.id.loading)?.visibility = View.INVISIBLE
    }

    override fun onRetry() {
        findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE
    }

    override fun onCancel() {
        findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu is always shown, because true is returned.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the deep-link parameter is read here; a new intent without it starts a new process
        // through the rate-limit check.
        val processId = intent?.data?.getQueryParameter("process")

        handleProcessId(processId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow is handled like the back button instead of going through
        // NavController.navigateUp.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
