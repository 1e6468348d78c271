/*
 * Does the same lookup as ItemContentTypeLookup; the list reference is fixed when the object is
 * built.
 */
package chat.inorivoice.android

// Maps a lazy list index to the content type of the item at that index.
private class ItemContentTypeLookupAlt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
    ) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any = contentType(items[index])
}
