/*
 * Adapts VideoPlayback.retry to a plain no-argument function value.
 */
package chat.inorivoice.android

internal class RetryPlaybackAction(private val playback: VideoPlayback) : () -> Unit {
    override fun invoke() {
        playback.retry()
    }
}
