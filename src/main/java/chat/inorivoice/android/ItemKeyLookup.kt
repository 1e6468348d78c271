/*
 * Reads the captured list at the index and applies key; indexes outside the list throw.
 */
package chat.inorivoice.android

// Maps a lazy list index to the key of the item at that index.
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
