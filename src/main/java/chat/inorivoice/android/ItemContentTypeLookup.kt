/*
 * Reads the captured list at the index and then applies contentType; indexes outside the list
 * throw.
 */
package chat.inorivoice.android

// Maps a lazy list index to the content type of the item at that index.
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = contentType(items[index])
}
