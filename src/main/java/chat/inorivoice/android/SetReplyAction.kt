/*
 * Makes the message the model's reply target, but only when postingRestriction returns null.
 */
package chat.inorivoice.android

import org.json.JSONObject

private class SetReplyAction(private val model: InoriModel, private val message: JSONObject): () -> Unit {
    override fun invoke() { if (model.postingRestriction() == null) model.reply = message }
}
