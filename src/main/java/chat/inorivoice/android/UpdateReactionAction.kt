/*
 * Toggles one emoji reaction on a message, and gives the model a check of whether that message is
 * still current.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun updateReactionAction(
    model: InoriModel,
    msg: JSONObject,
    emoji: String,
    actions: MessageCollectionSurface
) {
    model.toggleMessageReaction(msg.id(), emoji, CurrentMessageProvider(msg, actions, model))
}
