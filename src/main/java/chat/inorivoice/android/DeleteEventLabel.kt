/*
 * Supplies the localized delete-event caption as one Text within a row scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.DeleteEventLabel(m: InoriModel) { Text(m.t("删除活动", "Delete event")) }
