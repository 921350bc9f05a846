/*
 * Builds one store under the files directory, a string store over it, a layout tracker and a host
 * value. It launches each host request or host call in the shared scope and replies through a
 * Relay wrapping the callback.
 */
package app.store

import adapter.LayoutBackend
import display.LayoutTracker
import handler.RequestHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import persist.StoreImpl
import relay.Relay
import storage.StringStore
import java.io.File

class StorePlugin(filesDir: File, backend: LayoutBackend, private val scope: CoroutineScope) {
    /**
     * The store file is filesDir/store, and completing this scope's job closes the store's queue
     * and marks its cache Final.
     */
    internal val store = StoreImpl(File(filesDir, "store"), scope)
    internal val strings = StringStore(store)
    internal val tracker = LayoutTracker(backend)
    internal val host = HostApiImpl()

    fun onRequest(handler: RequestHandler, request: HandlerRequest, reply: (List<Any?>) -> Unit) =
        scope.launch { SuspendTaskRunner(handler, request, Relay(reply), 0).run(this) }

    fun onHostCall(mode: Int, reply: (List<Any?>) -> Unit) =
        scope.launch { ErrorWrappingRunner(host, Relay(reply), mode).run() }
}
