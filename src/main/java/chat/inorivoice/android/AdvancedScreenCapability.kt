/*
 * Applies the capability only while ticket is still current, so late results from older sessions
 * are dropped.
 */
package chat.inorivoice.android

internal fun updateCapabilityIfCurrent(
    engine: VoiceEngine,
    ticket: Long,
    allowed: Boolean?,
) {
    if (engine.lifecycle.current(ticket)) engine.updateAdvancedScreenCapability(allowed == true)
}
