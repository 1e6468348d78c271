/*
 * Turns a grid index into the key of the matching list item.
 */
package chat.inorivoice.android

class WatchMembersKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
