/*
 * Marks the engine's screen as busy through setScreenBusy(true).
 */
package chat.inorivoice.android

internal class ScreenShareBusySet(
    private val engine: VoiceEngine,
) {
    operator fun invoke() = run { engine.screenBusy = true }
}
