/*
 * Returns row content whose label reads as install once an installer exists, and as download
 * otherwise, passing both language strings to the model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun UpdatePromptActionLabel(
    updates: AppUpdates,
    model: InoriModel
): @Composable RowScope.() -> Unit = {
    val (zh, en) = if (updates.installer != null) "安装更新" to "Install" else "下载更新" to "Download"
    Text(model.t(zh, en))
}
