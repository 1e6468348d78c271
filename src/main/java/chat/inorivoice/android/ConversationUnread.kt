package chat.inorivoice.android

data class ConversationUnread(
    val marked: Boolean,
    val count: Int,
    val manual: Boolean
)
