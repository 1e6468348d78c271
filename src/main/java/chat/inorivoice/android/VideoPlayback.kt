/*
 * Exposes the playback of one VideoView as Compose state that the UI reads and drives. attach
 * installs listeners that capture the current epoch, and every attach or release bumps epoch, so
 * callbacks from a replaced view are ignored through owns. Controls and sampling take the view and
 * generation the caller holds and act only while that pair still owns the player. The position is
 * kept across release, and the next prepared view seeks back to it; retry releases the player and
 * bumps attempt.
 */
package chat.inorivoice.android

import android.media.AudioManager
import android.os.SystemClock
import android.widget.VideoView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle

class VideoPlayback(
    private val current: () -> Boolean,
    private val lifecycle: Lifecycle,
) {
    var player by mutableStateOf<VideoView?>(null)
        private set
    var epoch by mutableIntStateOf(0)
        private set
    var attempt by mutableIntStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var position by mutableIntStateOf(0)
        private set
    var duration by mutableIntStateOf(0)
        private set
    /**
     * Stays at 16:9 until a prepared video reports a nonzero width and height.
     */
    var aspect by mutableFloatStateOf(16f / 9f)

    /**
     * Decides whether a prepared view starts by itself; pause, completion and pausing through
     * toggle clear it, and starting through toggle sets it again.
     */
    private var wantsPlay = true

    // Position sampling is suppressed until this time so a pending seek isn't overwritten.
    private var seekSampleAfter = 0L

    fun canAttach(): Boolean = current()

    /**
     * This is true only while current() holds, the view is the attached player, and generation
     * still equals epoch, so it fails after any later attach or release.
     */
    fun owns(view: VideoView?, generation: Int): Boolean =
        current() && view !== null && player === view && epoch == generation

    fun attach(view: VideoView) {
        if (player != null && player !== view) release(player ?: return)
        player = view
        epoch += 1; ready = false; failed = false; ended = false; playing = false
        val generation = epoch
        // With AUDIOFOCUS_NONE the VideoView asks for no audio focus when it starts.
        view.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
        view.setOnPreparedListener { player ->
            if (!owns(view, generation)) return@setOnPreparedListener
            ready = true; duration = view.duration.coerceAtLeast(0)
            if (player.videoWidth > 0 && player.videoHeight > 0) aspect = player.videoWidth.toFloat() / player.videoHeight
            // Example: a remembered 90000 with a duration of 60000 becomes 60000; with an unknown
            // duration only negative values are clamped.
            position = if (duration > 0) position.coerceIn(0, duration) else position.coerceAtLeast(0)
            if (position > 0) seekTo(view, position)
            // When the lifecycle is not yet resumed, the view stays ready and paused until toggle
            // starts it.
            if (wantsPlay && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { view.start(); playing = true }
        }
        view.setOnErrorListener { _, _, _ ->
            if (owns(view, generation)) { failed = true; ready = false; playing = false }
            // Returning true marks the error as handled, so VideoView neither shows its own dialog
            // nor calls the completion listener.
            true
        }
        view.setOnCompletionListener { if (owns(view, generation)) { position = duration; ended = true; playing = false; wantsPlay = false } }
    }

    fun release(view: VideoView) {
        // A view that is no longer the player changes no state here but is still detached and
        // stopped below.
        if (player === view) {
            rememberPosition()
            player = null; epoch += 1; ready = false; playing = false
        }
        view.setOnPreparedListener(null); view.setOnErrorListener(null); view.setOnCompletionListener(null); view.setOnInfoListener(null)
        view.setMediaController(null); view.stopPlayback()
    }

    private fun rememberPosition() {
        val view = player ?: return
        // The saved position is left alone if the player is not ready, has ended or is inside the
        // seek settle window, so a seek target or end position is kept.
        if (!current() || !ready || ended || SystemClock.elapsedRealtime() < seekSampleAfter) return
        position = view.currentPosition.coerceAtLeast(0)
    }

    fun moveToReplacement() {
        player?.let { release(it) }
    }

    fun pause() { wantsPlay = false; player?.pause(); playing = false }

    fun sample(view: VideoView, generation: Int) {
        if (!owns(view, generation) || !ready || ended) return
        // A duration of 0 counts as unknown, so the upper bound becomes Int.MAX_VALUE.
        if (SystemClock.elapsedRealtime() >= seekSampleAfter) position = view.currentPosition.coerceIn(0, duration.takeIf { it > 0 } ?: Int.MAX_VALUE)
        playing = view.isPlaying
    }

    private fun seekTo(view: VideoView, target: Int) {
        // For 750 ms after a seek, sampling keeps the target instead of reading currentPosition,
        // which may still report the old spot.
        seekSampleAfter = SystemClock.elapsedRealtime() + SeekSampleSettleMilliseconds
        view.seekTo(target); position = target
    }

    fun toggle(view: VideoView?, generation: Int) {
        if (!owns(view, generation) || !ready || failed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (playing) {
            if (view!!.canPause()) { view.pause(); playing = false; wantsPlay = false }
        } else {
            // Playing again after the end first rewinds to 0.
            if (ended) { seekTo(view!!, 0); ended = false }
            view!!.start(); playing = true; wantsPlay = true
        }
    }

    fun seek(view: VideoView?, generation: Int, fraction: Float) {
        if (!owns(view, generation) || !ready || failed || duration <= 0 || !fraction.isFinite()) return
        // Example: a fraction of 0.25 with a duration of 60000 gives 15000.
        val target = (fraction.coerceIn(0f, 1f) * duration).toInt()
        if ((target < position && !view!!.canSeekBackward()) || (target > position && !view!!.canSeekForward())) return
        seekTo(view!!, target); ended = false
    }

    fun retry() {
        if (!current()) return
        moveToReplacement()
        failed = false; ended = false; attempt += 1
    }

    private companion object {
        const val SeekSampleSettleMilliseconds = 750L
    }
}
