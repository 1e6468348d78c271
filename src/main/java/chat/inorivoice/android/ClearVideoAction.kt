/*
 * Detaches the given video track from every sink showing it and clears the engine's video, control
 * source and local camera references that point to it; a null track does nothing.
 */
package chat.inorivoice.android

import org.webrtc.VideoSink
import org.webrtc.VideoTrack

internal class ClearVideoAction(private val track: VideoTrack?, private val engine: VoiceEngine) {
    fun run() {
        val target = track ?: return
        // The matching keys are collected into a list before any are detached.
        engine.sinks.filterValues { it === target }.keys.toList().forEach(engine::detachVideo)
        if (engine.video === target) {
            engine.video = null
            engine.controlSource = null
        }
        if (engine.localCameraVideo === target) engine.localCameraVideo = null
    }
}
