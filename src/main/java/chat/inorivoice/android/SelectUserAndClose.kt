/*
 * Wraps selecting a user and then calling close into one no-argument function object.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class SelectUserAndClose(
    private val model: InoriModel,
    private val user: JSONObject,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.setSelectedUser(user)
        close()
    }
}
