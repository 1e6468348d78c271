/*
 * Starts sharing for a consent the user gave, on the engine thread of the call the consent was
 * given in: the screen through a mediasoup producer or through the advanced path, the device audio
 * through its own send transport, or both. Stops of the capture, its resizes and audio
 * interruptions are routed back through the engine while the call lasts. Any failure stops what
 * was started and is rethrown; the busy flag is cleared in every case.
 */
package chat.inorivoice.android

import android.content.Intent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun VoiceEngine.startScreenShareLocked(
    request: ScreenShareRequest,
    mode: ScreenShareMode,
    advanced: Boolean,
    quality: ScreenShareQuality,
    permission: Intent,
    preference: ScreenSharePreference,
) {
    val ticket = request.voiceTicket
    lifecycle.check(ticket)
    check(request.channelId == current && request.userId == ownUserId() && withContext(Dispatchers.Main) { canShareScreen() }) {
        screenShareText(app, "现在无法共享屏幕。", "Screen sharing is not available now.")
    }
    // A running share is replaced by the new one.
    stopScreenShareInternal()
    withContext(Dispatchers.Main) { ScreenShareBusySet(this@startScreenShareLocked)() }
    val capture = Ref.ObjectRef<ScreenShareCapture>()
    try {
        capture.element = ScreenShareCapture(
            app,
            quality,
            onStopped = { scope.launch { ScreenShareStopSerialized(this@startScreenShareLocked, ticket, capture)() } },
            onResize = { width, height -> scope.launch { resizeCaptureIfCurrent(this@startScreenShareLocked, ticket, capture, width, height) } },
        )
        screenCapture = capture.element
        val peerFactory = checkNotNull(factory)
        when {
            mode.video && advanced -> startAdvancedPublisher(ticket, capture.element, permission, peerFactory, quality, mode.audio, preference)
            mode.video -> capture.element.start(permission, peerFactory, checkNotNull(send), egl)
            else -> capture.element.startAudioOnly(permission)
        }
        // The advanced path carries the device audio itself.
        if (mode.audio && !advanced) startPlaybackAudio(ticket, capture)
        withContext(Dispatchers.Main) { ScreenShareStarted(this@startScreenShareLocked, ticket, capture, advanced, preference, mode)() }
        if (mode.video && !advanced) mediaMutate("voice.updateState", obj("sharingScreen" to true))
    } catch (error: Throwable) {
        withContext(NonCancellable) {
            val started = capture.element
            if (started != null && screenCapture === started) stopScreenShareInternal() else started?.release()
        }
        throw error
    } finally {
        withContext(NonCancellable + Dispatchers.Main) { ScreenShareBusyReset(this@startScreenShareLocked)() }
    }
}

// Opens the screen-audio send transport and publishes the captured playback on it, then waits
// for the first samples.
private suspend fun VoiceEngine.startPlaybackAudio(ticket: Long, capture: Ref.ObjectRef<ScreenShareCapture>) {
    val description = jo(mediaMutate("voice.createProducerTransport", obj("screenAudio" to true)))
    screenAudioTransportId = description.s("id")
    val publisher = PlaybackAudioPublisher(app, { data, rate, channels -> runCatching { recordingPlayback?.invoke(data, rate, channels) } }) {
        scope.launch { if (lifecycle.current(ticket)) serialized(ticket) { ScreenShareInterruptHandler(this@startPlaybackAudio, capture)() } }
    }
    screenAudio = publisher
    publisher.start(checkNotNull(capture.element.projection), checkNotNull(routerCapabilities), egl.eglBaseContext) { device ->
        device.createSendTransport(
            ScreenShareSendListener(this, ticket, capture),
            description.s("id"),
            description.getJSONObject("iceParameters").toString(),
            description.getJSONArray("iceCandidates").toString(),
            description.getJSONObject("dtlsParameters").toString(),
        )
    }
    publisher.awaitCapture(capture.element)
}
