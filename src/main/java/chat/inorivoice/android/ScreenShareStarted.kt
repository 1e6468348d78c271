/*
 * Completes a screen-share start once capture is running: the ticket and capture are checked
 * first, then it optionally publishes advanced-publishing status and sets the engine's shared
 * video track and the video and audio sharing flags from mode.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal class ScreenShareStarted(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val capture: Ref.ObjectRef<ScreenShareCapture>,
    private val advanced: Boolean,
    private val preference: ScreenSharePreference,
    private val mode: ScreenShareMode,
) {
    operator fun invoke() {
        // The ticket is checked before any engine state is touched.
        engine.lifecycle.check(ticket)
        // capture.element must already be set; null throws UninitializedPropertyAccessException.
        val current = capture.element
            ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
        current.requireActive()
        // advancedPublished and advancedPublisher must both be non-null here, or checkNotNull
        // throws IllegalStateException.
        if (advanced) {
            engine.advancedPublishingStatus = (
                AdvancedPublishingStatus(
                    checkNotNull(engine.advancedPublished).id,
                    preference,
                    checkNotNull(engine.advancedPublisher).stats,
                )
            )
        }
        val track = capture.element
            ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
        engine.localSharedVideo = track.recordingTrack
        // Both flags come straight from mode, so a mode with audio false clears device-audio
        // sharing.
        engine.screenSharing = mode.video
        engine.sharingDeviceAudio = mode.audio
    }
}
