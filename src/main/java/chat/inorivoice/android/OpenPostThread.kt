/*
 * Opens a forum post's thread after several state checks pass, using the matching loaded message.
 */
package chat.inorivoice.android

import org.json.JSONObject

// Opens the post's thread only while this forum is still the visible, readable channel.
internal fun openPostThread(surface: MessageCollectionSurface, model: InoriModel, forumId: Int, post: JSONObject) {
  if (!surface.current() ||
    model.channel != forumId ||
    model.thread != null ||
    !model.canViewMessageChannel(forumId)
  ) {
    return
  }
  // The post is matched to a loaded message by id, and if no message matches, nothing opens.
  model.openThread(model.messages.find { it.id() == post.id() } ?: return)
}
