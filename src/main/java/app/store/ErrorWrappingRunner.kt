/*
 * Runs one host call chosen by mode and sends the outcome to the relay as a list. Mode 0 waits for
 * the host to hold a current value, and any other mode fetches from the api. Any thrown error
 * becomes a three-element list instead of propagating.
 */
package app.store

import android.support.v4.media.session.Replies
import android.util.Log
import relay.Relay
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal class ErrorWrappingRunner(
    private val api: HostApi,
    private val resultSink: Relay,
    private val mode: Int
) {
    suspend fun run() {
        val result: List<Any?> = try {
            when (mode) {
                0 -> {
                    // If the api is not a HostApiImpl in mode 0, this cast throws
                    // ClassCastException, which the catch below turns into an error list.
                    val host = api as HostApiImpl
                    // Waits until the host has a current value; the stored continuation resumes it later
                    suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                        if (host.current == null) {
                            host.waiter = continuation
                            COROUTINE_SUSPENDED
                        } else {
                            // When a current value is already present, returning Unit lets the
                            // call continue without suspending.
                            Unit
                        }
                    }
                    Replies.success(null)
                }
                else -> Replies.success(api.fetch())
            }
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
        resultSink.send(result)
    }
}
