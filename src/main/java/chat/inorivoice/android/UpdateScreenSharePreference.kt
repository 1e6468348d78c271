/*
 * Forwards a screen-share preference to the voice layer, keyed by the publishing status's session
 * id.
 */
package chat.inorivoice.android

internal suspend fun updateScreenSharePreference(
    m: InoriModel,
    status: AdvancedPublishingStatus,
    preference: ScreenSharePreference,
) {
    m.voice.updateAdvancedScreenPreference(status.sessionId, preference)
}
