package chat.inorivoice.android

/**
 * An event link waiting to be opened, with the sequence number that tells it apart from later links.
 */
internal data class PendingEventLink(val eventId: Long?, val sequence: Long, val account: Long?, val navigation: Long?)
