/*
 * Shows the current playback speed as a row label: the speed's string form followed by an x.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SpeedLabel(private val playback: AttachmentAudio) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "${playback.speed}x",
        )
    }
}
