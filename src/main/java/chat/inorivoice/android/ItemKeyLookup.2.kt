/*
 * Turns a per-item key function into an index lookup by applying it to items[index].
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Lambda

class ItemKeyLookupLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
