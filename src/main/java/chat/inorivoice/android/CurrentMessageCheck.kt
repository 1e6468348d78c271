/*
 * A message counts as current only if currentMessage agrees and model.messages holds this exact
 * object, compared by identity.
 */
package chat.inorivoice.android

import org.json.JSONObject

private class CurrentMessageCheck(
    private val message: JSONObject,
    private val model: InoriModel,
    private val messageActions: MessageCollectionSurface,
): () -> Boolean {
    override fun invoke(): Boolean =
        currentMessage(messageActions, model, message) && model.messages.any { it === message }
}
