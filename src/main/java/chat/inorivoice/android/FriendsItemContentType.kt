/*
 * Maps a lazy-list index to its item and returns that item's content type.
 */
package chat.inorivoice.android

private class FriendsItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
