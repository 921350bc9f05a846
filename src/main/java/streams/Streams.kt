/*
 * FailingCollector throws its error on the first emission. WrappedStream passes upstream through
 * and runs a CompletionStep however collection ends.
 */
package streams

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion
import persist.CompletionStep

internal class FailingCollector(val error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw error
}

internal class WrappedStream(upstream: Flow<Any?>, completion: CompletionStep) :
    Flow<Any?> by upstream.onCompletion({ completion.run(it) })
