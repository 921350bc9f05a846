/*
 * Keeps one serialized value in a file and publishes it through a state-flow cache. Reads fill the
 * cache with stamped Data or with ReadFailed. Updates are queued as UpdateRequests that the Writer
 * applies one at a time, and it writes the file and bumps the stamp only when the value changes.
 * StoreStep counts collectors in and decides whether to reread, CompletionStep counts them out,
 * and StatusStep ends collection on Final. When the scope's job completes, the queue closes and
 * the cache turns Final.
 */
package persist

import app.store.SuspendTaskRunner
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import queues.BufferQueue
import util.Wrapper
import java.io.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Each read, and each write that changes the value, raises the stamp by one, so a newer Data can
 * be told from an older one.
 */
internal sealed class State
internal object Pending : State()
internal class Data(val value: Any?, val stamp: Int) : State()
internal class ReadFailed(val error: Throwable) : State()
internal class Final(val cause: Throwable?) : State()
internal class Stale(val stamp: Int) : State()

internal class Cache {
    /**
     * Starts Pending, so the first user triggers a file read.
     */
    val states = MutableStateFlow<State>(Pending)

    fun current() = states.value
}

/**
 * snapshot is the state the caller saw when it queued, and the transform runs in context.
 */
internal class UpdateRequest(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    val snapshot: State,
    val context: CoroutineContext
)

internal class Writer(private val store: StoreImpl, val scope: CoroutineScope) {
    val queue = BufferQueue(Channel(Channel.UNLIMITED))
    val pending = Wrapper(0, AtomicInteger())

    /**
     * The ack completes with the new value or with whatever the read or transform threw. The
     * caller sees the failure, and the writer's loop goes on.
     */
    suspend fun handle(request: UpdateRequest) = request.ack.completeWith(runCatching {
        var state = store.cache.current()
        // Rereads when nothing has been read yet, or when the cached failure is the one the caller
        // already saw. A different, later failure is thrown as it is.
        if (state is Pending || state is ReadFailed && state === request.snapshot) state = store.read()
        if (state is ReadFailed) throw state.error
        val old = state as Data
        val new = withContext(request.context) { request.transform(old.value) }
        // Values compared by equals: an equal result skips the file write and the stamp bump, so
        // collectors see nothing new. For example, Data(1, stamp 2) with a +1 transform becomes
        // Data(2, stamp 3).
        if (new != old.value) {
            store.write(new)
            store.cache.states.value = Data(new, old.stamp + 1)
        }
        new
    })
}

internal class StoreImpl(private val file: File, val scope: CoroutineScope) {
    val cache = Cache()
    val writer = Writer(this, scope)
    val collectors = AtomicInteger()
    val data: Flow<Any?> = flow { SuspendTaskRunner(this@StoreImpl).run(this) }

    init {
        // Closing the queue with the job's cause stops further updates, and Final lets collectors
        // stop.
        scope.coroutineContext.job.invokeOnCompletion {
            writer.queue.channel.close(it)
            cache.states.value = Final(it)
        }
    }

    /**
     * coroutineScope ties the runner's work to the caller, so it is cancelled along with the
     * caller.
     */
    suspend fun update(transform: suspend (Any?) -> Any?) =
        coroutineScope { SuspendTaskRunner(this@StoreImpl, transform).run(this) }

    /**
     * Synchronized with write, so a read never overlaps a write. The stamp is one past the cached
     * Data's: after stamp 4 comes 5. After Pending or a failure it is 1.
     */
    @Synchronized
    fun read(): State {
        val stamp = ((cache.current() as? Data)?.stamp ?: 0) + 1
        cache.states.value = try {
            // A missing file reads as null. Any exception while opening or deserializing becomes
            // ReadFailed instead of propagating.
            Data(if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else null, stamp)
        } catch (e: Exception) {
            ReadFailed(e)
        }
        return cache.current()
    }

    /**
     * Replaces the whole file with one serialized object.
     */
    @Synchronized
    fun write(value: Any?) = ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
}

/** Mode 0 counts a collector in; mode 2 returns the state. */
internal class StoreStep(private val target: StoreImpl, completion: Continuation<*>?, private val mode: Int) {
    /**
     * Mode 0 returns the new collector count. Otherwise the file is reread when the cache is still
     * Pending or when no collector is counted. For example, with 0 collectors and Data cached, the
     * file is read again.
     */
    fun run(receiver: Any?): Any? = if (mode == 0) target.collectors.incrementAndGet()
    else target.cache.current().let { if (it is Pending || target.collectors.get() == 0) target.read() else it }
}

internal class CompletionStep(private val target: StoreImpl, completion: Continuation<*>?) {
    /**
     * The count drops however collection ends.
     */
    fun run(cause: Throwable?) = target.collectors.decrementAndGet()
}

internal class StatusStep(mode: Int, completion: Continuation<*>?) {
    /**
     * Returns false on Final, so a takeWhile stops collecting once the store's scope completes.
     */
    fun run(state: Any?) = state !is Final
}
