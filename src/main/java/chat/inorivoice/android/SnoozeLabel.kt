/*
 * Shows the localized label for the one-hour snooze action.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SnoozeLabel(m: InoriModel) {
    Text(m.t("1 小时后再提醒", "Snooze 1 hour"))
}
