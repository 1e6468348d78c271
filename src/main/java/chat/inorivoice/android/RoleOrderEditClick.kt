/*
 * Click handler that sends its stored role to the edit callback.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class RoleOrderEditClick(private val onEdit: (JSONObject) -> Unit, private val role: JSONObject) : () -> Unit {
    override fun invoke() {
        onEdit(role)
    }
}
