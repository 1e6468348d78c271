// Stand-in for the chat server: the paths of the attachments and media area - attachments.renew
// gives one attached file of a message the reader may see (or of the message it forwards) with a
// working address: a private file whose access token has expired gets a new token, valid for the
// store's fileLifetime.
package chat.inorivoice.stub

fun Routes.installMedia() {
    query("attachments.renew") { call ->
        val store = call.store
        val message = store.messages[call.int("messageId")]?.takeIf { it.channelId == call.int("channelId") }
        val channel = message?.let { store.channels[it.channelId] }
        if (channel == null || !store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Message not found")
        val carried = message.forwarded?.optInt("messageId")?.let { store.messages[it]?.attachments }.orEmpty()
        val file = (message.attachments + carried).firstOrNull { it.id == call.int("fileId") } ?: throw RpcError("NOT_FOUND", "Attachment not found")
        if (file.private && file.accessExpired) {
            file.accessToken = java.util.UUID.randomUUID().toString()
            file.accessExpiresAt = System.currentTimeMillis() + store.fileLifetime
        }
        json("file" to store.fileJson(file))
    }
}
