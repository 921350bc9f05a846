package contexts

import kotlin.coroutines.ContinuationInterceptor

internal object Interceptors {
    val KEY = ContinuationInterceptor
}
