/*
 * Stops this capture's screen share inside engine.serialized, but only while the ticket is still
 * current.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal class ScreenShareStopSerialized(
    private val engine: VoiceEngine,
    private val ticket: Long,
    private val capture: Ref.ObjectRef<ScreenShareCapture>,
) {
    suspend operator fun invoke() {
        // A stale ticket skips the whole stop, so serialized is never entered.
        if (engine.lifecycle.current(ticket)) {
            engine.serialized(ticket) {
                // Checked again inside the serialized block, since the engine's capture may have
                // changed; identity comparison means only this capture is stopped.
                if (
                    engine.screenCapture === (
                        capture.element
                            ?: throw UninitializedPropertyAccessException(
                                "lateinit property capture has not been initialized",
                            )
                        )
                ) {
                    engine.stopScreenShareInternal()
                }
            }
        }
    }
}
