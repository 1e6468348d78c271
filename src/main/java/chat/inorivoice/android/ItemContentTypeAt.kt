/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package chat.inorivoice.android

class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any { override fun invoke(i: Int): Any = contentType(items[i]) }
