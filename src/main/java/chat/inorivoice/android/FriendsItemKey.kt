/*
 * Maps a lazy-list index to its item, then applies the given key function.
 */
package chat.inorivoice.android

private class FriendsItemKey(
  private val key: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
