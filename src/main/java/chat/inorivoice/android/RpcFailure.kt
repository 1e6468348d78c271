/*
 * Carries a server error code, a message and reply or poll flags, from which two derived checks
 * detect a missing reply target and a rejected server password.
 */
package chat.inorivoice.android

class RpcFailure(
    val code: String,
    message: String,
    val slowModeRetryAfterSeconds: Int = 0,
    val pollSendRejected: Boolean = false,
    val pollReplyTargetMissing: Boolean = false,
    val replyTargetMissing: Boolean = false
) : Exception(message) {
    internal val isMissingReplyTarget get() = code == "NOT_FOUND" &&
        (replyTargetMissing || pollReplyTargetMissing || message == "Reply target message not found.")
    internal val requiresServerPassword: Boolean
        get() = code == "FORBIDDEN" && message.equals("Invalid password", ignoreCase = true)
}
