/*
 * Wraps a successful result in a one-element list, the reply shape for success.
 */
package android.support.v4.media.session

internal object Replies {
    fun success(result: Any?): List<Any?> = listOf(result)
}
