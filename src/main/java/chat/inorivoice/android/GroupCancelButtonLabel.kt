/*
 * Renders the Cancel button text, giving model.t its Chinese and English wording.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.GroupCancelButtonLabel(model: InoriModel) =
    Text(model.t("取消", "Cancel"))
