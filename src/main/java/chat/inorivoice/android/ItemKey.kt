/*
 * Turns a per-item key function into an index lookup over items.
 */
package chat.inorivoice.android

class ItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(value: Int): Any? = key(items[value])
}
