/*
 * A composable row label that shows "Manage & members" text, localized by m.t from its Chinese and
 * English strings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ManageMembersLabel(
    val m: InoriModel,
) {
    @Composable
    fun RowScope.Content() {
        Text(m.t("管理与成员", "Manage & members"))
    }
}
