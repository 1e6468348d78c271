/*
 * Renders the cancel-event button text, passing both the Chinese and English wording to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CancelEventLabel(m: InoriModel) {
    Text(m.t("取消活动", "Cancel event"))
}
