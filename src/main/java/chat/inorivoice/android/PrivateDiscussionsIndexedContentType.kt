/*
 * Adapts a per-item content-type function to index-based lookup over a list.
 */
package chat.inorivoice.android

// Maps an item index to the content type of the item at that index.
class PrivateDiscussionsIndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The result may be null, which contentType passes through unchanged.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
