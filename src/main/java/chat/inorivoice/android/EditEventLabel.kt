/*
 * Supplies the localized edit-event caption as one Text within a row scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.EditEventLabel(m: InoriModel) { Text(m.t("编辑活动", "Edit event")) }
