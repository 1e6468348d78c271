/*
 * While the ticket is current, runs stopRefCaptureIfCurrent inside engine.serialized; an unset Ref
 * throws from that block.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal suspend fun connectionStateCaptureChange(
    engine: VoiceEngine,
    ticket: Long,
    capture: Ref.ObjectRef<ScreenShareCapture>,
) {
    if (engine.lifecycle.current(ticket)) {
        engine.serialized(ticket) {
            stopRefCaptureIfCurrent(engine, capture)
        }
    }
}
