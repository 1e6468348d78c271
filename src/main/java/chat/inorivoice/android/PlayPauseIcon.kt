/*
 * Draws one icon that tracks the audio playback state: a pause icon while playing, a play icon
 * otherwise.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class PlayPauseIcon(
    private val playback: AttachmentAudio,
    private val model: InoriModel,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (playback.playing) InoriIcons.pause else InoriIcons.play,
            contentDescription = model.t(
                if (playback.playing) "暂停音频" else "播放音频",
                if (playback.playing) "Pause audio" else "Play audio",
            ),
        )
    }
}
