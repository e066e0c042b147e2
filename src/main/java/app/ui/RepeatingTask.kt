package app.ui

import android.os.Handler

/**
 * Runs a Runnable again and again on a Handler of the thread that calls start, waiting intervalMs
 * (default 700) after each run. start binds one task; cancel clears it so start can bind another.
 */
class RepeatingTask {

    private var task: Runnable? = null
    private var handler: Handler? = null
    private var scheduledTask: Runnable? = null
    var timestamp = 0L
    private var cancelled = false
    private var intervalMs = 700

    companion object {}

    constructor()

    constructor(runnable: Runnable, intervalMs: Int, runNow: Boolean = true) : this() {
        this.intervalMs = intervalMs
        start(runnable, runNow)
    }

    constructor(runnable: Runnable, runNow: Boolean = true) : this() {
        start(runnable, runNow)
    }

    private fun tick() {
        // cancel leaves the posted callback in place, so a pending tick still fires and stops
        // here.
        if (cancelled) return
        task?.apply {
            run()
            // Reposting after run makes the period equal to run time plus intervalMs.
            scheduledTask?.let { handler!!.postDelayed(it, intervalMs.toLong()) }
        }
    }

    fun start(taskRunnable: Runnable, runNow: Boolean) {
        if (this.task != null) return
        this.task = taskRunnable
        this.cancelled = false
        // Drops any tick left from before cancel so an old chain cannot run beside the new one.
        scheduledTask?.let { handler?.removeCallbacks(it) }
        // Handler() binds to the calling thread's Looper, so start must run on a looper thread.
        this.handler = Handler()
        val runnable = Runnable { tick() }
        this.scheduledTask = runnable

        // When runNow is true the first run waits one interval; otherwise it is posted immediately
        when (runNow) {
            true -> handler!!.postDelayed(runnable, intervalMs.toLong())
            false -> handler!!.post(runnable)
        }
    }

    fun cancel() {
        task = null
        cancelled = true
    }
}
