/*
 * Tests StorePlugin end to end under Robolectric. Replies land in a blocking queue that is polled
 * for up to five seconds. The tests check host requests and calls, error replies, store streaming
 * and persistence across plugin instances sharing a directory, string lists saved under their
 * keys, layouts that follow the backend, and how a corrupt file fails both reading and updating.
 */
package app.store

import adapter.LayoutBackend
import android.app.Activity
import handler.RequestHandler
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class StorePluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh directory and store
     * file.
     */
    private val dir = createTempDirectory().toFile()
    private val backend = LayoutBackend("flat")
    private val scope = CoroutineScope(Dispatchers.Default)
    private val plugin = StorePlugin(dir, backend, scope)
    private val replies = LinkedBlockingQueue<List<Any?>>()

    /**
     * Gives null on timeout, so a missing reply fails the assertion instead of hanging.
     */
    private fun reply() = replies.poll(5, TimeUnit.SECONDS)

    private fun request(handler: RequestHandler) = plugin.onRequest(handler, HandlerRequest(listOf(2)), replies::add)

    @Test
    fun hostRequestRepliesWithTheResult() {
        // The arguments are listOf(2), so the handler returns 2 * 21 = 42.
        request { (it.args[0] as Int) * 21 }
        assertEquals(listOf(42), reply())
    }

    @Test
    fun hostFetchRepliesWithTheCurrentValue() {
        plugin.host.current = "now"
        // The test expects mode 1 to reply at once with the value already set.
        plugin.onHostCall(1, replies::add)
        assertEquals(listOf("now"), reply())
    }

    @Test
    fun hostWaitRepliesOnceTheValueIsSet() {
        // Mode 0 is expected to wait: there is no reply within 200 ms, then a null reply once a
        // non-null value is set.
        plugin.onHostCall(0, replies::add)
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS))
        plugin.host.current = "set"
        assertEquals(listOf(null), reply())
    }

    @Test
    fun errorsBecomeThreeElementReplies() {
        // A ReplyError is expected to become its code, message and details.
        request { throw ReplyError("bad", "went wrong", 7) }
        assertEquals(listOf("bad", "went wrong", 7), reply())
        request { throw IllegalStateException("boom", ArithmeticException()) }
        val error = reply()
        // Any other throwable is expected to become its simple class name, its toString, and a
        // details string naming the cause and stack trace.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: boom"), error.take(2))
        assertTrue(error[2].toString().startsWith("Cause: java.lang.ArithmeticException, Stacktrace: "))
    }

    @Test
    fun storeStreamsUpdatesAndKeepsThem() = runBlocking {
        val store = plugin.store
        // Collecting on another dispatcher keeps runBlocking's thread free for the assertions. The
        // first emission is null because the file is missing.
        val seen = launch(Dispatchers.Default) { store.data.collect { replies.add(listOf(it)) } }
        assertEquals(listOf(null), reply())
        // update returns the transformed value, and null counts as 0.
        assertEquals(1, store.update { (it as Int? ?: 0) + 1 })
        assertEquals(listOf(1), reply())
        assertEquals(2, store.update { (it as Int) + 1 })
        assertEquals(listOf(2), reply())
        // A second plugin on the same directory reads the written value back from the file.
        assertEquals(2, StorePlugin(dir, backend, scope).store.data.first())
        // The collector is expected to end once the scope is cancelled and the cache turns Final.
        scope.cancel()
        withTimeout(5000) { seen.join() }
    }

    @Test
    fun stringListIsStoredUnderItsKey() = runBlocking {
        plugin.strings.setStringList("a", listOf("x", "y"))
        plugin.strings.setStringList("b", listOf())
        // Each stored list string is expected to be this fixed prefix followed by the JSON array.
        val prefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
        assertEquals(mapOf("a" to "$prefix[\"x\",\"y\"]", "b" to "$prefix[]"), plugin.store.data.first())
    }

    @Test
    fun layoutChangesFollowTheBackend() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val layouts = launch(Dispatchers.Default) {
            // take(3) lets the job end after the initial layout and two reports.
            plugin.tracker.layoutChanges(activity).take(3).collect { replies.add(listOf(it)) }
        }
        // Registering delivers the backend's current features straight away.
        assertEquals(listOf("flat"), reply())
        backend.report("folded")
        assertEquals(listOf("folded"), reply())
        backend.report("open")
        assertEquals(listOf("open"), reply())
        withTimeout(5000) { layouts.join() }
    }

    @Test
    fun unreadableFileFailsDataAndUpdate() = runBlocking {
        // Text that is not an object stream fails ObjectInputStream's header check with
        // StreamCorruptedException.
        dir.resolve("store").writeText("not an object stream")
        for (job in listOf(suspend { plugin.store.data.first() }, suspend { plugin.store.update { it } })) {
            // Reading and updating must both surface that exception.
            assertTrue(runCatching { job() }.exceptionOrNull() is java.io.StreamCorruptedException)
        }
    }
}
