/*
 * Snapshots the account, navigation, voice and call revisions and a camera request ticket. matches
 * later checks the user is still logged in and nothing has changed, and it skips the navigation
 * check when navigationRelevant is false.
 */
package chat.inorivoice.android

class MediaPermissionContext(m: InoriModel, private val navigationRelevant: Boolean = true) {
    val account = m.accountGeneration; val navigation = m.navigationRevision
    val voice = m.voiceSelectionRevision; val calls = m.callSelectionRevision
    val mediaTicket = m.voice.cameraRequestTicket()
    fun matches(m: InoriModel) = m.loggedIn && account == m.accountGeneration &&
        (!navigationRelevant || navigation == m.navigationRevision) &&
        voice == m.voiceSelectionRevision && calls == m.callSelectionRevision &&
        m.voice.cameraRequestCurrent(mediaTicket)
}
