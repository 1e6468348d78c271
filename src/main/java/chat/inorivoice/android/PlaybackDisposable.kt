/*
 * Cleanup result for a disposable effect: on dispose it detaches the lifecycle observer and then
 * releases the audio playback.
 */
package chat.inorivoice.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PlaybackDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: AttachmentAudio,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means no later lifecycle event reaches a playback that has already been
        // released.
        lifecycle.removeObserver(observer)
        playback.release()
    }
}
