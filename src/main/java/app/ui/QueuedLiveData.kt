package app.ui

import androidx.lifecycle.MutableLiveData
import java.util.LinkedList
import java.util.Queue

/**
 * Queues every posted value so observers get each one in order, not only the latest.
 */
class QueuedLiveData<T : Any> : MutableLiveData<T>() {
    private val queue: Queue<T> = LinkedList()

    @Synchronized
    override fun postValue(value: T) {
        queue.offer(value)
        super.postValue(value)
    }

    @Synchronized
    override fun setValue(value: T) {
        // postValue's dispatch calls setValue once with the last value: after posting a then b,
        // the queue [a, b] stays [a, b] and a then b are set.
        queue.remove(value)
        queue.offer(value)
        while (queue.isNotEmpty()) super.setValue(queue.poll())
    }
}
