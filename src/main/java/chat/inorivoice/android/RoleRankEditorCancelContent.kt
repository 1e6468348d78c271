/*
 * Supplies the Cancel button's label inside a row, giving model.t both the Chinese and English
 * strings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RoleRankEditorCancelContent(model: InoriModel) {
    Text(model.t("取消", "Cancel"))
}
