/*
 * Re-queries engine.canShareScreen() on every invocation, caching no result.
 */
package chat.inorivoice.android

private class ScreenShareAvailabilityRecheck(
    private val engine: VoiceEngine,
) {
    operator fun invoke(): Boolean = engine.canShareScreen()
}
