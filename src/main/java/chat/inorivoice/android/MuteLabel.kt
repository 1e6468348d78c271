/*
 * Labels the mute control as one row Text whose wording follows the muted flag: an unmute label
 * while muted, a mute label otherwise.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MuteLabel(
    private val model: InoriModel,
    private val playback: AttachmentAudio,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = model.t(
                if (playback.muted) "取消静音" else "静音",
                if (playback.muted) "Unmute" else "Mute",
            ),
        )
    }
}
