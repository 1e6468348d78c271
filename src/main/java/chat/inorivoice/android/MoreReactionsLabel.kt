/*
 * Shows the localized label for opening more reactions.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MoreReactionsLabel(model: InoriModel) {
    Text(model.t("更多表情", "More reactions"))
}
