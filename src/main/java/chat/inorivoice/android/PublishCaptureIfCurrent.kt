/*
 * While the ticket is current, runs the stop-if-current check inside engine.serialized for that
 * ticket.
 */
package chat.inorivoice.android

internal suspend fun publishCaptureIfCurrent(
    engine: VoiceEngine,
    ticket: Long,
    capture: ScreenShareCapture,
) {
    if (engine.lifecycle.current(ticket)) {
        engine.serialized(ticket) {
            stopCaptureIfCurrent(engine, capture)
        }
    }
}
