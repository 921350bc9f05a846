/*
 * Merges contexts so that added elements override outer ones, runs a StoreStep inside a context,
 * and launches a Step in a scope.
 */
package tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import persist.StoreStep
import pipeline.Step
import kotlin.coroutines.CoroutineContext

internal object Tasks {
    fun newContext(outer: CoroutineContext, added: CoroutineContext, isNew: Boolean) = outer + added

    suspend fun withContext(context: CoroutineContext, step: StoreStep) =
        kotlinx.coroutines.withContext(context) { step.run(this) }

    fun launch(scope: CoroutineScope, step: Step) = scope.launch { step.run(this) }
}
