/*
 * Wraps the playback's next-speed step as a plain no-argument function value.
 */
package chat.inorivoice.android

private class NextSpeedAction(private val playback: AttachmentAudio) : () -> Unit {
    override fun invoke() {
        playback.nextSpeed()
    }
}
