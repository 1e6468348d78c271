/*
 * Draws the move-down icon as the unrotated expand-more arrow, with a description that names the
 * role.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RoleOrderMoveDownIcon(private val m: InoriModel, private val role: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(InoriIcons.expandMore, m.t("下移 ${s(role, "name")}", "Move down ${s(role, "name")}"))
    }
}
