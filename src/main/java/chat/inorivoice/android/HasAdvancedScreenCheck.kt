/*
 * Returns the engine's hasAdvancedScreen result as a standalone callable.
 */
package chat.inorivoice.android

internal class HasAdvancedScreenCheck(private val engine: VoiceEngine) {
    fun run(): Boolean = engine.hasAdvancedScreen()
}
