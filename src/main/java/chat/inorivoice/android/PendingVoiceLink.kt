package chat.inorivoice.android

/**
 * A voice link waiting to be opened, with the sequence number that tells it apart from later links
 * and whether it waits for or was approved by a login.
 */
internal data class PendingVoiceLink(val target: VoiceLinkTarget?, val sequence: Long, val account: Long?, val navigation: Long?, val awaitingLogin: Boolean = false, val approvedLogin: Boolean = false)
