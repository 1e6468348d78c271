/*
 * Resolves the message's userId through model.user and stores the result as the selected user.
 */
package chat.inorivoice.android

import org.json.JSONObject

private class SelectMessageUserAction(private val model: InoriModel, private val message: JSONObject): () -> Unit {
    override fun invoke() { model.selectedUser = model.user(message.id("userId")) }
}
