/*
 * Flips a message's bookmark: it is set when the id is missing from bookmarks and cleared when the
 * id is present.
 */
package chat.inorivoice.android

import org.json.JSONObject

private suspend fun toggleMessageBookmarkAction(model: InoriModel, msg: JSONObject) {
    model.setMessageBookmark(msg.id(), !model.bookmarks.ids.contains(msg.id()))
}
