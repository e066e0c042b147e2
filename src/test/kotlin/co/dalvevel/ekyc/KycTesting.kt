package co.dalvevel.ekyc

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.BackEnd
import backend.KycRoutes
import org.junit.Assert.fail
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.persistence.entities.Process
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stand-in server (its KYC part) and a wait that lets the main looper run the module's replies. */
object KycTesting {
    /**
     * One shared instance serves every test, which is why startModule clears its log and its KYC
     * state.
     */
    val server: BackEnd get() = BackEnd.shared
    val kyc: KycRoutes.KycState get() = KycRoutes.state(server)

    /** Starts the module as the app's start does (KycInitProvider starts Koin); Robolectric creates no providers itself. */
    fun startModule() {
        // Runs again for each test; stopKoin in stopModule lets the provider start Koin anew.
        Robolectric.setupContentProvider(KycInitProvider::class.java)
        // These are the defaults: module on, face match passing, and the verdict still waiting for
        // manual inspection. Tests set only what they change.
        server.received.clear()
        kyc.processes.clear()
        kyc.active = true
        kyc.faceMatch = true
        kyc.verdict = "WAITING_FOR_MANUAL_INSPECTION"
    }

    /**
     * Drops the global context; the database and view models resolved through it are gone until
     * the next startModule.
     */
    fun stopModule() = stopKoin()

    /**
     * Polls for up to 30 s of real time. Each round runs due main-looper tasks, moves its clock 20
     * ms, then sleeps 20 ms so replies from other threads can arrive.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        // The request list shows how far the flow got before it stalled.
        fail("timed out waiting for $what; the server received " + server.received.map { "${it.method} ${it.path}" })
    }

    /** Every fragment the activity shows, nested ones included. */
    fun fragments(activity: FragmentActivity): List<Fragment> {
        // Depth first, each fragment before its children.
        fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(activity.supportFragmentManager.fragments)
    }

    /** The texts of the dialogs shown (their title and description). */
    fun dialogTexts(activity: FragmentActivity): List<String> = fragments(activity).flatMap { f ->
        listOf(R.id.tvTitle, R.id.tvDescription).mapNotNull { f.view?.findViewById<TextView>(it)?.text?.toString() }
    }

    /** A process at [step] on the server and stored on the device, as the module's earlier requests would have left it. */
    fun processAt(step: String, nationalCode: String = "0012345679", mobile: String = "09121234567"): KycRoutes.Process {
        val p = KycRoutes.Process(server.state.newId(), nationalCode, mobile)
        p.step = step
        // Any step up to and including REDIRECT_PAYMENT counts as unpaid. For example,
        // "REQUEST_PAYMENT" gives false and "UPLOAD" gives true.
        p.paid = step !in listOf("START", "REQUEST_OTP", "OTP_DONE", "REQUEST_PAYMENT", "REDIRECT_PAYMENT")
        // Set here so the non-null assertion at the insert below holds.
        p.sejamCode = "1234567890"
        kyc.processes[p.id] = p
        // The device row carries the same id, so the module finds the server's process by
        // processId.
        GlobalContext.get().get<KycDatabase>().processDao.insert(
            Process(processId = p.id, nationalCode = nationalCode, mobile = mobile, sejamCode = p.sejamCode!!, active = true)
        )
        return p
    }
}
