/*
 * Turns a per-item content-type function into an index lookup by applying it to the item at that
 * index.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Lambda

class ItemContentTypeLookupLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
