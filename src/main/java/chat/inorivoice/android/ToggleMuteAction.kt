/*
 * Adapts the playback's mute toggle into a plain no-argument function value.
 */
package chat.inorivoice.android

private class ToggleMuteAction(private val playback: AttachmentAudio) : () -> Unit {
    override fun invoke() {
        playback.toggleMute()
    }
}
