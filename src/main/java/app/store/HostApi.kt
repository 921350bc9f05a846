/*
 * Holds a value for the host to fetch and resumes one suspended waiter when a non-null value is
 * set.
 */
package app.store

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

interface HostApi {
    fun fetch(): Any?
}

internal class HostApiImpl : HostApi {
    var waiter: Continuation<Unit>? = null

    var current: Any? = null
        set(value) {
            field = value
            // The waiter is cleared before it is resumed, so it resumes at most once; setting null
            // leaves it waiting.
            if (value != null) waiter?.also { waiter = null }?.resume(Unit)
        }

    override fun fetch() = current
}

class ReplyError(val code: String, val errorMessage: String?, val details: Any?) : Throwable(errorMessage)

class HandlerRequest(val args: List<Any?>)
