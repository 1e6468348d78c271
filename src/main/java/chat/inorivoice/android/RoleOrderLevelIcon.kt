/*
 * Draws the leading glyph of a role-order row: a drag handle when the role may be reordered,
 * otherwise a lock icon.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

internal class RoleOrderLevelIcon(
    private val allowed: Boolean,
    private val m: InoriModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handle's semantics are cleared so screen readers skip it, while the lock keeps a
        // spoken label for the protected role.
        if (allowed) Text("⠿", modifier = Modifier.clearAndSetSemantics(RoleOrderClearSemantics), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else Icon(InoriIcons.lock, m.t("不可调整等级", "Protected role"), Modifier.size(18.dp))
    }
}
