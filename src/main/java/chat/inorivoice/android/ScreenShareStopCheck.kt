/*
 * Stops the engine's screen share only while the engine still holds this exact capture object.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

private class ScreenShareStopCheck(
    private val engine: VoiceEngine,
    private val capture: Ref.ObjectRef<ScreenShareCapture>,
) {
    suspend operator fun invoke() {
        // Identity comparison keeps a handler from an earlier share from stopping a newer one; a
        // null capture throws.
        if (
            engine.screenCapture === (
                capture.element
                    ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
                )
        ) {
            engine.stopScreenShareInternal()
        }
    }
}
