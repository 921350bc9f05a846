package streams

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.*
import persist.CompletionStep

internal typealias Collector = FlowCollector<Any?>
internal typealias StateStream = StateFlow<Any?>

internal class FailingCollector(val error: Throwable) : Collector {
    override suspend fun emit(value: Any?) = throw error
}

internal class WrappedStream(upstream: Flow<Any?>, completion: CompletionStep) :
    Flow<Any?> by upstream.onCompletion({ completion.run(it) })

internal object Streams {
    suspend fun emitAll(collector: Collector, channel: ReceiveChannel<Any?>, consume: Boolean) = collector.emitAll(channel)
}
