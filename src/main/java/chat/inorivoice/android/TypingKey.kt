package chat.inorivoice.android

/** Composite key (channel, parent, user) for the typing map. */
internal data class TypingKey(val channel: Int, val parent: Int, val user: Int)
