/*
 * Resizes the referenced capture and the advanced publisher when that capture is the engine's
 * active one.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal fun resizeCapture(
    engine: VoiceEngine,
    capture: Ref.ObjectRef<ScreenShareCapture>,
    width: Int,
    height: Int,
) {
    // The capture is set late; reading it before that is an error.
    val current = capture.element
        ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
    if (engine.screenCapture === current) {
        capture.element.resize(width, height)
        // Publisher failures are swallowed, so the capture keeps its new size regardless.
        runCatching {
            engine.advancedPublisher?.resize(ScreenShareDimensions(width, height))
        }
    }
}
