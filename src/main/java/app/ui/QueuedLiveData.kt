package app.ui

import androidx.lifecycle.b0_2
import java.util.LinkedList
import java.util.Queue

class QueuedLiveData<T : Any> : b0_2<T>() {
    private val queue: Queue<T> = LinkedList()

    @Synchronized
    override fun l(value: T) {
        queue.offer(value)
        super.l(value)
    }

    @Synchronized
    override fun o(value: T) {
        // Removing the value before offering it again keeps one copy of the incoming value, which
        // goes to the back of the queue.
        queue.remove(value)
        queue.offer(value)
        // This drains every queued value through super.o in arrival order.
        while (queue.isNotEmpty()) super.o(queue.poll())
    }
}
