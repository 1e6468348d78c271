/*
 * Sends a best-effort typing notice for the channel and thread that were captured when it was
 * scheduled.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.signalTypingNow(Account: Long, Revision: Long, Channel: Int, ThreadId: Int) {
    // 发送前确认账号、导航、频道、输入状态与连接仍然有效。
    if (Account != accountGeneration || Revision != navigationRevision || Channel != channel ||
        ThreadId != (thread?.id() ?: 0) || !loggedIn || !uiForeground || !rpc.connected ||
        composer.isBlank() || editing != null || postingRestriction() != null) return
    val params = obj("channelId" to Channel).apply {
        // A thread id of 0 means the main channel, so parentMessageId is only added for positive
        // ids.
        if (ThreadId > 0) put("parentMessageId", ThreadId)
    }
    // 输入状态通知失败时直接忽略。
    runCatching {
        rpc.mutate("messages.signalTyping", params)
    }
}
