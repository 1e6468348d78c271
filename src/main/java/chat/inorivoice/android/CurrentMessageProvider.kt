/*
 * Wraps currentMessage as a no-argument check, so the model can later ask whether this message is
 * still current.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class CurrentMessageProvider(
    private val msg: JSONObject,
    private val actions: MessageCollectionSurface,
    private val model: InoriModel
) : () -> Boolean {
    override fun invoke(): Boolean = currentMessage(actions, model, msg)
}
