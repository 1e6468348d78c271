/*
 * Renders a video's play icon, with the accessibility description taken from model.t, which is
 * given Chinese and English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class PlayIconContent(private val model: InoriModel) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Icon(
            InoriIcons.play,
            contentDescription = model.t("播放视频", "Play video"),
        )
    }
}
