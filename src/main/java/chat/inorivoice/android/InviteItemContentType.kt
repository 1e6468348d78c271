/*
 * Maps a list index to contentType(items[index]), passing null results through.
 */
package chat.inorivoice.android

private class InviteItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
