/*
 * Adapts a per-item key function to index-based lookup over a list.
 */
package chat.inorivoice.android

// Maps an item index to the key of the item at that index.
class PrivateDiscussionsIndexedKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
