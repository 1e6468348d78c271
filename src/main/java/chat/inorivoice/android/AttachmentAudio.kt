/*
 * Wraps one MediaPlayer per loaded attachment and mirrors its state into Compose state that the UI
 * reads. load replaces any earlier player and prepares the new one asynchronously. The prepared
 * listener then restores the saved position, volume and speed, and starts playback if wanted.
 * Every callback and command first checks owns, so events from a released player or a
 * no-longer-current screen are ignored. The shared companion reference lets only one instance play
 * at a time, and position and playing refresh only when sample is polled.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import java.lang.ref.WeakReference

// Holds the single authenticated native player for an opened audio attachment.
class AttachmentAudio(
    private val current: () -> Boolean,
    private val lifecycle: Lifecycle
) {
    private var player: MediaPlayer? = null
    /**
     * Whether playback should begin once preparation finishes. It starts true so a fresh load
     * autoplays; pause and completion clear it, and toggle sets it again.
     */
    private var wantsPlay = true
    var ready by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var position by mutableIntStateOf(0)
        private set
    var duration by mutableIntStateOf(0)
        private set
    var volume by mutableFloatStateOf(1f)
        private set
    var muted by mutableStateOf(false)
        private set
    var speed by mutableFloatStateOf(1f)
        private set
    var speedUnavailable by mutableStateOf(false)
        private set

    /**
     * A listener still attached to a released player fails the identity check, so it cannot change
     * this instance's state.
     */
    private fun owns(value: MediaPlayer) = current() && player === value

    /**
     * The native player does not push position or play state, so these are pulled here. Negative
     * positions are clamped to zero, and an exception keeps the previous values.
     */
    fun sample() {
        val value = player
        if (value == null || !owns(value) || !ready) return
        try {
            position = value.currentPosition.coerceAtLeast(0)
            playing = value.isPlaying
        } catch (_: Throwable) {}
    }

    fun release() {
        // Sampling first keeps the last position, which the next load's prepared listener seeks
        // back to.
        sample()
        player?.apply {
            // Listeners are detached before release so no callback fires against the freed player.
            setOnPreparedListener(null)
            setOnErrorListener(null)
            setOnCompletionListener(null)
            release()
        }
        player = null
        ready = false
        playing = false
    }

    fun pause() {
        // Clearing this stops a preparation that is still pending from auto-starting. When the
        // player is not ready, only the flags change.
        wantsPlay = false
        if (ready) {
            try { player?.pause() } catch (_: Throwable) {}
        }
        playing = false
    }

    fun preparationTimedOut() {
        // Does nothing once preparation has succeeded or failed. Otherwise it tears the player
        // down and reports failure.
        if (!current() || ready || failed) return
        release()
        failed = true
    }

    private fun start(value: MediaPlayer) {
        // Below RESUMED nothing starts, but wantsPlay stays set; a later toggle or load can still
        // play.
        if (!owns(value) || !ready || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // Pauses the previously active instance so that two attachments never play together.
        active?.get()?.takeIf { it !== this }?.pause()
        active = WeakReference(this)
        try {
            value.start()
            playing = true
        } catch (_: Throwable) {
            failed = true
            playing = false
        }
    }

    fun load(context: Context, url: String, token: String) {
        release()
        if (!current()) return
        failed = false
        speedUnavailable = false
        val value = MediaPlayer()
        player = value
        value.setOnPreparedListener {
            if (!owns(value)) return@setOnPreparedListener
            ready = true
            duration = value.duration.coerceAtLeast(0)
            // The saved position is clamped into the new duration; for example, 90000 with a
            // duration of 60000 becomes 60000.
            position = position.coerceIn(0, duration)
            try {
                // Muting sends 0 to both channels but keeps the stored volume for unmuting.
                value.setVolume(if (muted) 0f else volume, if (muted) 0f else volume)
                value.seekTo(position)
            } catch (_: Throwable) {
                failed = true
                ready = false
            }
            if (!failed && speed != 1f) {
                try {
                    // Setting a nonzero speed can start playback, so it is paused straight away;
                    // start then decides whether to play.
                    value.playbackParams = value.playbackParams.setSpeed(speed)
                    value.pause()
                } catch (_: Throwable) {
                    // If the speed cannot be applied, it falls back to normal speed and the UI is
                    // told speed control is unavailable.
                    speed = 1f
                    speedUnavailable = true
                    try {
                        if (value.isPlaying) value.pause()
                    } catch (_: Throwable) {}
                }
            }
            if (!failed && wantsPlay) start(value)
        }
        value.setOnErrorListener { _, _, _ ->
            if (owns(value)) {
                failed = true
                ready = false
                playing = false
            }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            true
        }
        value.setOnCompletionListener {
            if (owns(value)) {
                // Pinning position to duration lets toggle detect the end and rewind.
                position = duration
                playing = false
                wantsPlay = false
            }
        }
        try {
            value.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            value.setDataSource(context, Uri.parse(url), mediaHeaders(url, token))
            value.prepareAsync()
        } catch (_: Exception) {
            if (owns(value)) {
                failed = true
                ready = false
                playing = false
            }
        }
    }

    fun toggle() {
        val value = player
        if (value == null || !owns(value) || !ready || failed) return
        if (playing) {
            pause()
        } else {
            // Replays from the start; for example, with duration 60000 and position 60000, it
            // seeks to 0.
            if (duration > 0 && position >= duration) {
                value.seekTo(0)
                position = 0
            }
            wantsPlay = true
            start(value)
        }
    }

    fun seek(fraction: Float) {
        val value = player ?: return
        if (!owns(value) || !ready || failed || duration <= 0 || !fraction.isFinite()) return
        // The fraction is clamped, then scaled; for example, 0.25 of 120000 gives 30000.
        val target = (duration * fraction.coerceIn(0f, 1f)).toInt()
        try {
            value.seekTo(target)
            position = target
        } catch (_: Throwable) {}
    }

    fun changeVolume(level: Float) {
        if (!current()) return
        // Choosing a level also unmutes.
        volume = level.coerceIn(0f, 1f)
        muted = false
        applyVolume()
    }

    fun toggleMute() {
        if (!current()) return
        muted = !muted
        applyVolume()
    }

    private fun applyVolume() {
        // Before the player is ready, only the stored values change; the prepared listener applies
        // them later.
        if (!ready) return
        try {
            val effective = if (muted) 0f else volume
            player?.setVolume(effective, effective)
        } catch (_: Throwable) {}
    }

    fun nextSpeed() {
        val value = player ?: return
        if (!owns(value) || !ready || failed) return
        val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        // Cycles through the list and wraps around, so 1.25 goes to 1.5 and 2 goes to 0.5. A speed
        // not in the list gives indexOf -1, which goes to 0.5.
        val next = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
        try {
            value.playbackParams = value.playbackParams.setSpeed(next)
            // Changing the params can start playback, so a paused player is paused again.
            if (!playing) value.pause()
            // The speed is recorded only after the player accepted it.
            speed = next
            speedUnavailable = false
        } catch (_: Throwable) {
            speedUnavailable = true
            try { if (!playing && value.isPlaying) value.pause() } catch (_: Throwable) {}
        }
    }

    companion object {
        /**
         * Shared by all instances. It is held weakly so it does not keep a finished instance
         * alive.
         */
        private var active: WeakReference<AttachmentAudio>? = null
    }
}
