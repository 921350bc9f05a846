/*
 * Turns backend layout reports into a buffered flow for each activity. ChannelForwarder pushes
 * each report into a producer channel, and RemoveListener unregisters that forwarder from the
 * tracker's backend.
 */
package display

import adapter.LayoutBackend
import android.app.Activity
import app.store.SuspendTaskRunner
import kotlinx.coroutines.channels.BufferOverflow
import pipeline.BufferedStream
import queues.ProducerTask
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext

internal class LayoutTracker(val backend: LayoutBackend) {
    fun layoutChanges(activity: Activity) =
        BufferedStream(SuspendTaskRunner(this, activity, 3), EmptyCoroutineContext, -3, BufferOverflow.SUSPEND)
}

internal class ChannelForwarder(mode: Int, private val producer: ProducerTask) : Consumer<Any?> {
    override fun accept(layout: Any?) {
        // trySend never suspends, so if the channel is full or closed the report is dropped and
        // the result is ignored.
        producer.trySend(layout)
    }
}

internal class RemoveListener(private val tracker: LayoutTracker, private val forwarder: ChannelForwarder) : () -> Unit {
    override fun invoke() = tracker.backend.unregister(forwarder)
}
