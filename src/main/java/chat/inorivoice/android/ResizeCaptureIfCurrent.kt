/*
 * While the ticket is current, resizes inside engine.serialized for that ticket.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun resizeCaptureIfCurrent(
    engine: VoiceEngine,
    ticket: Long,
    capture: Ref.ObjectRef<ScreenShareCapture>,
    width: Int,
    height: Int,
) {
    if (engine.lifecycle.current(ticket)) {
        engine.serialized(ticket) {
            // resizeCapture repeats the identity check, so a replaced capture is left untouched.
            resizeCapture(
                engine = engine,
                capture = capture,
                width = width,
                height = height,
            )
        }
    }
}
