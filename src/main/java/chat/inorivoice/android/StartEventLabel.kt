/*
 * Renders the start-event button text, passing both the Chinese and English wording to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.StartEventLabel(m: InoriModel) {
    Text(m.t("开始活动", "Start event"))
}
