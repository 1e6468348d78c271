/*
 * Maps a list index to key(items[index]); bad indexes throw.
 */
package chat.inorivoice.android

internal class ServerRailItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return key(items[index]) }
}
