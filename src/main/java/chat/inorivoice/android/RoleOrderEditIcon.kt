/*
 * Draws the edit icon, passing a Chinese and an English description that both include the role's
 * name to m.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RoleOrderEditIcon(private val m: InoriModel, private val role: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(InoriIcons.edit, m.t("编辑 ${s(role, "name")}", "Edit ${s(role, "name")}"))
    }
}
