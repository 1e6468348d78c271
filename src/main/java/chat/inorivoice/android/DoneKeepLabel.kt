/*
 * Shows the localized label for finishing a reminder while keeping the saved message.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DoneKeepLabel(m: InoriModel) {
    Text(m.t("完成提醒（保留消息）", "Done (keep saved message)"))
}
