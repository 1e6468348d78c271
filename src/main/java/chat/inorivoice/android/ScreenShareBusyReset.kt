/*
 * Clears the engine's screen-busy flag through setScreenBusy(false).
 */
package chat.inorivoice.android

internal class ScreenShareBusyReset(
    private val engine: VoiceEngine,
) {
    operator fun invoke() = run { engine.screenBusy = false }
}
