/*
 * Handles interrupted device-audio sharing: when the engine still holds this capture, it stops the
 * share and reports an error through engine.error.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

internal class ScreenShareInterruptHandler(
    private val engine: VoiceEngine,
    private val capture: Ref.ObjectRef<ScreenShareCapture>,
) {
    suspend operator fun invoke() {
        if (
            engine.screenCapture === (
                capture.element
                    ?: throw UninitializedPropertyAccessException("lateinit property capture has not been initialized")
                )
        ) {
            engine.stopScreenShareInternal()
            // Reported only after stopping, and only when this capture was active; screenShareText
            // receives the app plus Chinese and English wording.
            engine.error(
                screenShareText(
                    engine.app,
                    "设备声音共享已中断。",
                    "Device audio sharing was interrupted.",
                ),
            )
        }
    }
}
