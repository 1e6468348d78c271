/*
 * Maps a list index to key(items[index]); out-of-range indexes throw.
 */
package chat.inorivoice.android

private class InviteItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
