/*
 * Adapts a per-item content type function into an index lookup over items. An index outside the
 * list throws.
 */
package chat.inorivoice.android

// Maps an item index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
