/*
 * Renders the retry label as one Text inside a row, with its string passed through the model's t
 * call.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class RetryButtonText(private val model: InoriModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = model.t("重试", "Retry"),
        )
    }
}
