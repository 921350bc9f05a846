/*
 * Stores strings and string lists in the store's map value. ListEncoder renders a list as a JSON
 * array string.
 */
package storage

import app.store.SuspendTaskRunner
import org.json.JSONArray
import persist.Data
import persist.State
import persist.StoreImpl
import kotlin.coroutines.Continuation

internal class ListEncoder {
    fun encode(list: List<*>) = JSONArray(list).toString()
}

internal class StringStore(val store: StoreImpl) {
    val listEncoder = ListEncoder()

    suspend fun setStringList(key: String, list: List<String>) {
        SuspendTaskRunner(this, list, key, 2).run(null)
    }

    companion object {
        suspend fun putString(target: StringStore, key: String, value: String) {
            // A null value starts from an empty map, and the key's old value is replaced. For
            // example, {a=x} with key b and value y becomes {a=x, b=y}.
            target.store.update { (it as Map<String, Any?>? ?: emptyMap()) + (key to value) }
        }
    }
}

internal class StateStep(private val state: State, completion: Continuation<*>?, mode: Int) {
    /**
     * The given state must be Data, or the cast throws.
     */
    fun run(it: Any?) = it is Data && it.stamp <= (state as Data).stamp
}
