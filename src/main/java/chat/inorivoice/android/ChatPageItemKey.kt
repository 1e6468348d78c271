/*
 * Adapts a per-item key function into an index-based lookup over a fixed item list.
 */
package chat.inorivoice.android

private class ChatPageItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
