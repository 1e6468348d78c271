/*
 * Composable content that draws the stop-screen-share icon, with its content description
 * taken from m.t given a Chinese and an English string.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class VoicePageControlsStopIcon(
    private val m: InoriModel,
) {
    @Composable
    operator fun invoke() {
        Icon(
            InoriIcons.stopScreenShare,
            contentDescription = m.t("停止观看", "Stop watching"),
        )
    }
}
