/*
 * Sends the invite code to the invites.preview query and converts the reply with jo.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun voiceLinkInvitePreview(model: InoriModel, code: String): JSONObject =
  jo(model.rpc.query("invites.preview", obj("code" to code)))
