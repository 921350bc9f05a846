package tasks

import kotlinx.coroutines.*
import persist.StoreStep
import pipeline.Step
import kotlin.coroutines.CoroutineContext

internal typealias TaskScope = CoroutineScope
internal typealias StartMode = CoroutineStart

internal fun TaskScope.currentContext() = coroutineContext

internal object Pools {
    val shared = Dispatchers.Default
}

internal class Completion(active: Boolean) {
    private lateinit var deferred: CompletableDeferred<Any?>

    fun initParent(parent: Job?) {
        deferred = CompletableDeferred(parent)
    }

    fun complete(result: Result<Any?>) = deferred.completeWith(result)

    suspend fun await() = deferred.await()
}

internal object Tasks {
    fun newContext(outer: CoroutineContext, added: CoroutineContext, isNew: Boolean) = outer + added

    suspend fun withContext(context: CoroutineContext, step: StoreStep) =
        kotlinx.coroutines.withContext(context) { step.run(this) }

    fun launch(scope: TaskScope, step: Step) = scope.launch { step.run(this) }
}
