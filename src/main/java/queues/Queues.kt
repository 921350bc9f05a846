/*
 * Wraps channels for streams and for the writer. BufferQueue turns a non-suspending send into the
 * element itself or a Failed or Closed marker. ProducerTask exposes a channel as a producer scope
 * and closes it when its launched block ends. awaitClose suspends until the producer closes, then
 * runs cleanup.
 */
package queues

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import pipeline.Step
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

internal open class Failed

internal class Closed(val cause: Throwable?) : Failed()

internal class BufferQueue(val channel: Channel<Any?>) {
    fun offer(e: Any?): Any? = channel.trySend(e).let {
        // Closed is checked first because a closed result also counts as a failure. A full channel
        // gives a plain Failed.
        if (it.isClosed) Closed(it.exceptionOrNull()) else if (it.isFailure) Failed() else e
    }
}

internal class ProducerTask(override val coroutineContext: CoroutineContext, private val queue: BufferQueue) :
    ProducerScope<Any?>, Channel<Any?> by queue.channel {
    /**
     * Through delegation, the task is itself the channel.
     */
    override val channel get() = this

    fun start(mode: CoroutineStart, receiver: Any?, block: Step) {
        CoroutineScope(coroutineContext).launch(start = mode) { block.run(receiver) }
            .invokeOnCompletion { queue.channel.close(it) }
    }
}

internal object Queues {
    fun create(capacity: Int, overflow: BufferOverflow, flags: Int) = BufferQueue(Channel(capacity, overflow))

    suspend fun awaitClose(producer: ProducerTask, block: () -> Unit) = try {
        // kotlinx channels accept only one invokeOnClose handler, and an already closed channel
        // runs it at once.
        suspendCancellableCoroutine { c -> producer.invokeOnClose { c.resume(Unit) } }
    } finally {
        // Runs in finally, so cleanup happens on close and on cancellation alike.
        block()
    }
}
