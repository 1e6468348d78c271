/*
 * Adapts friendsContentCurrent for the given surface and model into a no-argument Boolean check.
 */
package chat.inorivoice.android

private class FriendsContentRefreshCheck(
  private val surface: MessageCollectionSurface,
  private val model: InoriModel,
) : () -> Boolean {
  override fun invoke(): Boolean = friendsContentCurrent(surface, model)
}
