/*
 * Runs one coroutine body, chosen by mode: replying to a handler request, producing and emitting a
 * buffered stream, storing an encoded list, forwarding layout updates, streaming a store's data,
 * or queuing a store update and awaiting it. The three untyped fields mean different things in
 * each mode and are recovered by casts, so each constructor must be paired with the mode whose
 * casts fit its arguments; a mismatch throws ClassCastException inside run.
 */
package app.store

import android.app.Activity
import android.support.v4.media.session.Replies
import android.util.Log
import display.ChannelForwarder
import display.LayoutTracker
import display.RemoveListener
import executors.InlineExecutor
import handler.RequestHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import persist.CompletionStep
import persist.Data
import persist.Final
import persist.Pending
import persist.ReadFailed
import persist.Stale
import persist.State
import persist.StatusStep
import persist.StoreImpl
import persist.StoreStep
import persist.UpdateRequest
import pipeline.BufferedStream
import pipeline.Step
import queues.Closed
import queues.Failed
import queues.ProducerTask
import queues.Queues
import relay.Relay
import storage.StateStep
import storage.StringStore
import streams.FailingCollector
import streams.WrappedStream
import tasks.Tasks
import util.Wrapper
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor

/**
 * Runs one of several coroutine bodies, chosen by [mode]. The receiver passed to [run]
 * is the scope, producer or collector the body runs on.
 */
internal class SuspendTaskRunner private constructor(
    private val mode: Int,
    private val store: Any?,
    private val sink: Any?,
    private val channel: Any?
) {
    /**
     * Fixes mode 5, which no case names and so falls to the else branch; the store goes in sink
     * and the transform in channel.
     */
    constructor(target: StoreImpl, transform: suspend (Any?) -> Any?) : this(5, null, target, transform)

    constructor(sink: Any?, channel: Any?, mode: Int) : this(mode, null, sink, channel)

    constructor(store: Any?, sink: Any?, channel: Any?, mode: Int) : this(mode, store, sink, channel)

    /**
     * Fixes mode 4, which reads the store from channel rather than from sink.
     */
    constructor(target: StoreImpl) : this(4, null, null, target)

    /**
     * Modes 0 to 4 return Unit, including the early return for a Final state; only the else branch
     * returns a value, whatever completes the ack. The receiver must be a CoroutineScope in modes
     * 1 and 5, a ProducerTask in mode 3 and a FlowCollector in mode 4.
     */
    suspend fun run(receiver: Any?): Any? {
        return when (mode) {
            0 -> {
                // The reply is built inside the try but sent after it, so an error from the relay
                // send propagates instead of being wrapped.
                val result: List<Any?> = try {
                    Replies.success((store as RequestHandler).handle(sink as HandlerRequest))
                } catch (e: Throwable) {
                    if (e is ReplyError) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}"
                        )
                    }
                }
                (channel as Relay).send(result)
                Unit
            }
            1 -> {
                val scope = receiver as CoroutineScope
                val collector = sink as FlowCollector<Any?>
                val source = channel as BufferedStream
                val capacity = source.capacity
                // A capacity of -3 is replaced by -2 before the queue is created
                val queueCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                val block = Step(source, null, 0)
                val queue = Queues.create(queueCapacity, source.overflow, 4)
                val combined = Tasks.newContext(scope.coroutineContext, source.context, true)
                val pool = Dispatchers.Default
                // Falls back to the shared pool when the context has no interceptor of its own
                val finalContext =
                    if (combined !== pool && combined[ContinuationInterceptor] == null) combined + pool else combined
                // For example, a combined context holding Dispatchers.IO keeps it, while one
                // holding only a Job gets Dispatchers.Default added.
                val producer = ProducerTask(finalContext, queue)
                // ATOMIC start lets the producer begin even if it is cancelled before it runs;
                // emitAll then drains it in the caller's coroutine as it fills the queue.
                producer.start(CoroutineStart.ATOMIC, producer, block)
                collector.emitAll(producer)
                Unit
            }
            2 -> {
                val target = store as StringStore
                // The fixed prefix is prepended to the encoded list, and channel supplies the key
                // the result is stored under.
                val encoded = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + target.listEncoder.encode(sink as List<*>)
                StringStore.putString(target, channel as String, encoded)
                Unit
            }
            3 -> {
                val tracker = sink as LayoutTracker
                val producer = receiver as ProducerTask
                val forwarder = ChannelForwarder(0, producer)
                // The same forwarder instance is later handed to the removal listener, so the one
                // registered here is the one unregistered on close.
                tracker.backend.register(channel as Activity, InlineExecutor(), forwarder)
                // Suspends until the producer closes, then unregisters the forwarder
                Queues.awaitClose(producer, RemoveListener(tracker, forwarder))
                Unit
            }
            4 -> {
                val target = channel as StoreImpl
                val collector = receiver as FlowCollector<Any?>
                // Reads the current state once on the store's scope context before subscribing to
                // changes.
                val state = Tasks.withContext(target.scope.coroutineContext, StoreStep(target, null, 2)) as State
                // Only Data emits and goes on to stream updates; Final ends collection without
                // emitting, ReadFailed rethrows the read error, and Pending or Stale raise
                // IllegalStateException through error().
                when (state) {
                    is Data -> collector.emit(state.value)
                    is Pending -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    is ReadFailed -> throw state.error
                    is Final -> return Unit
                    is Stale -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                // The update stream chains the cache's state flow through read, status and state
                // steps, then wraps it with a completion step for this store.
                val states = target.cache.states
                val readStep = StoreStep(target, null, 0)
                val chained = Relay(readStep, states, 22, false)
                val statusStep = StatusStep(2, null)
                val chainedStatus = Relay(chained, statusStep, 24, false)
                val stateStep = StateStep(state, null, 2)
                val chainedState = Relay(chainedStatus, stateStep, 23, false)
                val wrapped = Wrapper(25, chainedState)
                val completionStep = CompletionStep(target, null)
                val updates = WrappedStream(wrapped, completionStep)
                // A failing collector rethrows its error instead of collecting
                if (collector is FailingCollector) {
                    throw collector.error
                }
                updates.collect(collector)
                Unit
            }
            else -> {
                val target = sink as StoreImpl
                val scope = receiver as CoroutineScope
                val ack = CompletableDeferred<Any?>()
                val current = target.cache.current()
                // A Data snapshot is passed on as Stale with the same stamp, so Data stamped 7
                // becomes Stale(7); any other state is passed unchanged.
                val snapshot = if (current is Data) Stale(current.stamp) else current
                @Suppress("UNCHECKED_CAST")
                val request = UpdateRequest(channel as suspend (Any?) -> Any?, ack, snapshot, scope.coroutineContext)
                val actor = target.writer
                // offer does not suspend; its result is Closed, Failed, or otherwise taken as
                // accepted, and Failed makes the check below throw IllegalStateException.
                val sent = actor.queue.offer(request)
                // A closed queue rethrows its cause, or a ClosedSendChannelException when it was closed
                // without one.
                if (sent is Closed) {
                    throw sent.cause ?: ClosedSendChannelException("Channel was closed normally")
                }
                check(sent !is Failed)
                // Only the first pending request starts the worker
                if ((actor.pending.value as AtomicInteger).getAndIncrement() == 0) {
                    // Each accepted request raises the counter, so three quick requests read 0, 1
                    // and 2, and only the first launches the worker step.
                    Tasks.launch(actor.scope, Step(actor, null, 8))
                }
                // Suspends until the ack is completed and returns its value; if the ack is
                // completed exceptionally, await rethrows that error.
                ack.await()
            }
        }
    }
}
