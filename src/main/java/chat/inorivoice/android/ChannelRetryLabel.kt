/*
 * Supplies a retry button's row content: a Text showing model.t applied to the Chinese and English
 * retry labels.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ChannelRetryLabel(
    private val model: InoriModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = model.t("重试", "Retry"))
    }
}
