/*
 * Saves a screen-sharing preference and mirrors it into advancedPublishingStatus, only for the
 * matching sessionId; otherwise it does nothing.
 */
package chat.inorivoice.android

internal fun VoiceEngine.updateAdvancedScreenPreference(
    preference: ScreenSharePreference,
    sessionId: String?,
) {
    val status = advancedPublishingStatus
        ?.takeIf { it.sessionId == sessionId } ?: return
    // The lifecycle check runs before anything is saved or the status is copied.
    lifecycle.check(activeTicket)
    preference.save(app)
    advancedPublishingStatus = status.copy(preference = preference)
}
