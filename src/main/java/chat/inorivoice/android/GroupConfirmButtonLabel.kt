/*
 * Renders the Confirm button text, giving model.t its Chinese and English wording.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.GroupConfirmButtonLabel(model: InoriModel) =
    Text(model.t("确认", "Confirm"))
