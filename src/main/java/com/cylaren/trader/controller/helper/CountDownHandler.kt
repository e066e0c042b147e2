/*
 * Wraps a CountDownTimer in lifecycle handling and publishes the count through LiveData.
 * startTimer begins a count that posts the whole seconds left into remainingSeconds on each tick
 * and sets running to true. cancelTimer, or the timer finishing, sets running back to false.
 * Construction registers the handler as an observer: pause cancels the timer, resume restarts it
 * from the last posted value if it was running, and destroy cancels it.
 */
package com.cylaren.trader.controller.helper

import android.os.CountDownTimer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

class CountDownHandler(
    lifecycle: Lifecycle
) :
    DefaultLifecycleObserver {

    /**
     * Non-null only while a count is live; cancelTimer nulls it, so onPause can use it to tell
     * whether a count was running.
     */
    private var timer: CountDownTimer? = null
    private var pausedWhileRunning = false
    val remainingSeconds = MutableLiveData<Long>(0)
    val running = MutableLiveData(false)

    init {
        lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cancelTimer()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Must be read before cancelTimer clears the timer, or every pause would look idle.
        pausedWhileRunning = timer != null
        cancelTimer()
    }

    override fun onResume(owner: LifecycleOwner) {
        // Resumes a count that was running at pause from the last published value, so the count
        // carries over pause and resume instead of restarting.
        if (!pausedWhileRunning) return
        pausedWhileRunning = false
        startTimer(remainingSeconds.value ?: 0)
    }

    fun cancelTimer() {
        timer?.cancel()
        timer = null
        running.postValue(false)
    }

    fun startTimer(seconds: Long) {
        // Cancels any earlier count so two timers never post into the same LiveData.
        timer?.cancel()
        // Ticks every second and posts the floored seconds left, e.g. 4999 ms left posts 4.
        timer = object : CountDownTimer(seconds * 1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                remainingSeconds.postValue(millisUntilFinished / 1000)
            }

            override fun onFinish() {
                // Clearing the timer here means a pause after a finished count does not resume it.
                cancelTimer()
            }
        }.start()
        running.postValue(true)
    }
}
