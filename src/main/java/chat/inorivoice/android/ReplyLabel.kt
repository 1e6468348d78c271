/*
 * Shows the Reply label, with model.t choosing the Chinese or English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ReplyLabel(model: InoriModel) {
    Text(model.t("回复", "Reply"))
}
