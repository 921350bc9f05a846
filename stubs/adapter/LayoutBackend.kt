// Stand-in for the device's window-layout service: reports the features it is given to its listeners.
package adapter

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

class LayoutBackend(private var features: Any?) {
    private val listeners = LinkedHashMap<Consumer<Any?>, Executor>()

    @Synchronized
    fun register(activity: Activity, executor: Executor, listener: Consumer<Any?>) {
        listeners[listener] = executor
        executor.execute { listener.accept(features) }
    }

    @Synchronized
    fun unregister(listener: Consumer<Any?>) {
        listeners.remove(listener)
    }

    @Synchronized
    fun report(features: Any?) {
        this.features = features
        listeners.forEach { (listener, executor) -> executor.execute { listener.accept(features) } }
    }
}
