/*
 * Holds push-to-talk as observable Compose state. A press only counts as held when enabled,
 * foreground, focused and audioFocus are all true, and losing any of the last three or changing
 * mode releases it. Releasing can be split into beginRelease and finishRelease.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class PushToTalkState(initialEnabled: Boolean = false) {
    /**
     * Bumped on every release, so a ticket from beginRelease fails in finishRelease if anything
     * reset the state in the meantime.
     */
    private var generation = 0L
    var enabled by mutableStateOf(initialEnabled)
        private set
    var held by mutableStateOf(false)
        private set
    var foreground by mutableStateOf(true)
        private set
    var focused by mutableStateOf(true)
        private set
    var audioFocus by mutableStateOf(true)
        private set
    var releasing by mutableStateOf(false)
        private set

    fun mode(value: Boolean) {
        release()
        enabled = value
    }

    fun press(allowed: Boolean) {
        release()
        held = enabled && allowed && foreground && focused && audioFocus
    }

    fun release() {
        generation += 1L
        held = false
        releasing = false
    }

    fun beginRelease(): Long? {
        if (!held || releasing) return null
        releasing = true
        return generation
    }

    fun finishRelease(ticket: Long): Boolean {
        if (ticket != generation || !releasing) return false
        release()
        return true
    }

    fun foreground(value: Boolean) {
        foreground = value
        if (!value) release()
    }

    fun focus(value: Boolean) {
        focused = value
        if (!value) release()
    }

    fun audioFocus(value: Boolean) {
        audioFocus = value
        if (!value) release()
    }

    /**
     * With push-to-talk on, the microphone stays muted whenever the key is not held.
     */
    fun microphoneMuted(manualMute: Boolean, deafened: Boolean): Boolean =
        manualMute || deafened || (enabled && !held)
}
