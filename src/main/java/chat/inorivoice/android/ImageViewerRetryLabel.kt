/*
 * Provides RowScope content showing a retry label, built by m.t from a Chinese and an English
 * string.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ImageViewerRetryLabel(private val m: InoriModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(m.t("重试", "Retry"))
    }
}
