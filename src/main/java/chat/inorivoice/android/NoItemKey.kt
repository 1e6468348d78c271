/*
 * Lazy-list key lambda that returns null for every item.
 */
package chat.inorivoice.android

private object NoItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
