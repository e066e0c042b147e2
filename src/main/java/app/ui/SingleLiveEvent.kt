package app.ui

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * Set on every setValue and cleared by the first delivery, so one value reaches at most one
     * observer.
     */
    private val pending = AtomicBoolean(false)

    // only call the observer once
    // this should be used with care for things that can be observed multiple times and can differ with each other
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { t ->
            notifyIfPending(this@SingleLiveEvent, observer, t)
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Must be set before super.setValue, because that call dispatches to active observers at
        // once.
        pending.set(true)
        super.setValue(value)
    }

    private fun notifyIfPending(liveData: SingleLiveEvent<T>, observer: Observer<in T>, t: T) {
        // Check and clear happen in one atomic step. With several observers, only the first one
        // notified gets the value.
        if (liveData.pending.compareAndSet(true, false)) {
            observer.onChanged(t)
        }
    }

}
