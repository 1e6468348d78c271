/*
 * Returns a composable lambda drawing the refresh icon in white, with a thumbnail-retry
 * description from the model.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun MessageVideoRetryIcon(model: InoriModel): @Composable () -> Unit = {
    Icon(InoriIcons.refresh, model.t("缩略图加载失败，重试缩略图", "Thumbnail failed to load. Retry thumbnail"), tint = Color.White)
}
