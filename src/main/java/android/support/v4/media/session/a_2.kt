package android.support.v4.media.session

internal object a_2 {
    fun l(result: Any?): List<Any?> = listOf(result)
}
