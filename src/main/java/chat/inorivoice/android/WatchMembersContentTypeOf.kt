/*
 * Maps a grid index to its item's content type for lazy layout reuse.
 */
package chat.inorivoice.android

class WatchMembersContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
