/*
 * Maps an index to a key by passing the index and its item to key.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Lambda

class RoleOrderItemKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(it: Int): Any? = key.invoke(it, items[it])
}
