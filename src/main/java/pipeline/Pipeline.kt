/*
 * BufferedStream is a cold flow. Each collection opens a coroutine scope and hands the collector
 * and the stream itself to a runner, with the block, context, capacity and overflow settings. Step
 * either runs a stream's block or drains the writer's update queue.
 */
package pipeline

import app.store.SuspendTaskRunner
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import persist.UpdateRequest
import persist.Writer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

internal class BufferedStream(
    val block: SuspendTaskRunner,
    val context: CoroutineContext,
    val capacity: Int,
    val overflow: BufferOverflow
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope { SuspendTaskRunner(collector, this@BufferedStream, 1).run(this) }
    }
}

/** Mode 0 runs a stream's block; mode 8 hands queued requests to the writer. */
internal class Step(private val target: Any?, completion: Continuation<*>?, private val mode: Int) {
    suspend fun run(receiver: Any?): Any? {
        // Mode 0 passes the receiver straight to the stream's block.
        if (mode == 0) return (target as BufferedStream).block.run(receiver)
        val writer = target as Writer
        // receive suspends until a request arrives and throws once the queue is closed. A
        // request's failure lands in its ack and does not end the loop.
        do writer.handle(writer.queue.channel.receive() as UpdateRequest)
        // Stops when the pending count reaches zero. For example, pending 2 handles two requests,
        // counting down to 1 and then 0.
        while ((writer.pending.value as AtomicInteger).decrementAndGet() != 0)
        return Unit
    }
}
