package chat.inorivoice.android

enum class DestinationWrite {
    NOT_ATTEMPTED,
    ATTEMPTED,
    CLEANUP_FAILED,
}
