/*
 * Fetches a login invite preview for the code through the model's RPC client.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun loginInvitePreview(model: InoriModel, code: String): JSONObject =
    model.rpc.previewLoginInvite(code)
