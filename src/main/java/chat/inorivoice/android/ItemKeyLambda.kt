/*
 * Adapts a per-item key function into an index lookup. An index outside items throws.
 */
package chat.inorivoice.android

// Maps an item index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
