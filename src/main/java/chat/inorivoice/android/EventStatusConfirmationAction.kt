/*
 * Labels the confirmation action button: Retry only when failed is set and changed is not,
 * otherwise Confirm, so failed plus changed still reads Confirm.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EventStatusConfirmationAction(failed: Boolean, changed: Boolean, m: InoriModel) {
    Text(
        when {
            failed && !changed -> m.t("重试", "Retry")
            else -> m.t("确认", "Confirm")
        },
    )
}
