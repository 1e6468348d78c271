/*
 * Turns an index into a key by calling key with the index and its item.
 */
package chat.inorivoice.android

private class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, this.items[index])
}
