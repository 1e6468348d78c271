/*
 * Returns row content showing a retry-now label, with its text chosen through the model from two
 * strings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ConnectionRecoveryRetryText(model: InoriModel): @Composable RowScope.() -> Unit = {
    Text(model.t("立即重试", "Retry now"))
}
