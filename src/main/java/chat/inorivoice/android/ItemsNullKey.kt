/*
 * A function object that ignores its argument and always returns null.
 */
package chat.inorivoice.android

// Default lambda for LazyRow.items: yields null for every item.
object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
