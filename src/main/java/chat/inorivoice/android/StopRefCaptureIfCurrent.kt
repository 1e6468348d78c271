/*
 * Like stopCaptureIfCurrent, but reads the capture from a Ref that may still be unset.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun stopRefCaptureIfCurrent(
    engine: VoiceEngine,
    capture: Ref.ObjectRef<ScreenShareCapture>,
) {
    // The capture is set late; reading it before that is an error.
    val current = capture.element
        ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
    // Identity comparison: any other instance, even an equal one, is ignored.
    if (engine.screenCapture === current) {
        engine.stopScreenShareInternal()
    }
}
