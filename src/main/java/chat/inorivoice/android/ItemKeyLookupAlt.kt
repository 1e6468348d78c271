/*
 * Does the same lookup as ItemKeyLookup: it applies key to the element at index.
 */
package chat.inorivoice.android

// Maps a lazy list index to the key of the item at that index.
private class ItemKeyLookupAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
    ) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
