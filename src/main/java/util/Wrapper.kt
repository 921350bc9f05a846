/*
 * Unwraps a flow of store states: Data yields its value, ReadFailed rethrows its error, and other
 * states fail the cast.
 */
package util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import persist.Data
import persist.ReadFailed

internal class Wrapper(private val mode: Int, val value: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = (value as Flow<Any?>).collect {
        if (it is ReadFailed) throw it.error
        collector.emit((it as Data).value)
    }
}
