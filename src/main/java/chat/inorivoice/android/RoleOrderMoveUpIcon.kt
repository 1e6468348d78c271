/*
 * Draws the move-up icon by turning the expand-more arrow 180 degrees, with a label that names the
 * role.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import org.json.JSONObject

internal class RoleOrderMoveUpIcon(private val m: InoriModel, private val role: JSONObject) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Rotating the same drawable keeps the up and down arrows matched.
        Icon(InoriIcons.expandMore, m.t("上移 ${s(role, "name")}", "Move up ${s(role, "name")}"), Modifier.rotate(180f))
    }
}
