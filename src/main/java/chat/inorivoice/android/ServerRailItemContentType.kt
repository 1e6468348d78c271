/*
 * Maps a list index to contentType(items[index]), so per-item functions serve index-based callers.
 */
package chat.inorivoice.android

internal class ServerRailItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
