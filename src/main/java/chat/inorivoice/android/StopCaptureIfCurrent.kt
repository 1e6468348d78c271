/*
 * Calls stopScreenShareInternal only when the engine's screenCapture is this exact capture
 * instance.
 */
package chat.inorivoice.android

internal suspend fun stopCaptureIfCurrent(
    engine: VoiceEngine,
    capture: ScreenShareCapture,
) {
    if (engine.screenCapture === capture) {
        engine.stopScreenShareInternal()
    }
}
