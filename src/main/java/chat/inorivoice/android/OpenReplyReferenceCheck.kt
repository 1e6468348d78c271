/*
 * A deferred check that asks openReplyReferenceCurrent whether this message's reply reference to
 * target still applies.
 */
package chat.inorivoice.android

import org.json.JSONObject

private class OpenReplyReferenceCheck(
    private val model: InoriModel,
    private val message: JSONObject,
    private val target: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = model.openReplyReferenceCurrent(message, target)
}
