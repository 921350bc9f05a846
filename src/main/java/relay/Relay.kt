/*
 * Besides sending replies, composes store flows by mode. In mode 22 a StoreStep runs before the
 * second flow starts, in mode 23 states no newer than a known stamp are skipped, and in any other
 * mode collection stops at Final.
 */
package relay

import kotlinx.coroutines.flow.*
import persist.StatusStep
import persist.StoreStep
import storage.StateStep

/** Sends replies to the host; as a flow, chains [first] and [second] by [mode]. */
internal class Relay(private val first: Any?, private val second: Any?, private val mode: Int, flag: Boolean) : Flow<Any?> {
    constructor(reply: (List<Any?>) -> Unit) : this(reply, null, 0, false)

    /**
     * first must be the reply function, as the one-argument constructor sets it.
     */
    fun send(result: List<Any?>) = (first as (List<Any?>) -> Unit)(result)

    override suspend fun collect(collector: FlowCollector<Any?>) = when (mode) {
        22 -> (second as Flow<Any?>).onStart { (first as StoreStep).run(this) }
        // For example, with a known stamp of 3, Data stamped 2 and 3 are skipped, while stamp 4
        // and any non-Data state pass.
        23 -> (first as Flow<Any?>).dropWhile { (second as StateStep).run(it) }
        else -> (first as Flow<Any?>).takeWhile { (second as StatusStep).run(it) }
    }.collect(collector)
}
