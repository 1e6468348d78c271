/*
 * Starts a direct or group call once media permission has been granted. A key of account
 * generation and channel in pendingCallStarts blocks parallel starts, and the finally block always
 * clears it. After connecting, the code rechecks the request and leaves ordinary voice. It then
 * calls calls.start or calls.startGroup and passes the reply to receiveCall only if every revision
 * still matches.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.startPrivateCall(request: MediaPermissionContext) {
    if (!request.matches(this)) return
    val key = "$accountGeneration:$channel"
    // 同一账号与频道同时只发起一次通话。
    if (pendingCallStarts.containsKey(key)) return
    pendingCallStarts[key] = true
    try {
    ensureConnected()
    // ensureConnected suspends, so the request is checked again before continuing.
    if (!request.matches(this)) return
    if (!callsAvailable) {
        setError(t("服务端尚未启用好友通话", "Private calls are not enabled on the server yet"))
        return
    }
    // The channel and call kind are captured before leaving voice, so the call targets the
    // original conversation.
    val targetChannel = channel
    val group = groupConversation() != null
    // 预期退出普通语音后的版本号。
    val pageRevision = navigationRevision + if (voiceChannel != 0 && page == "voice") 1 else 0
    val voiceRevision = voiceSelectionRevision + if (voiceChannel != 0) 1 else 0
    // 发起通话前先退出普通语音。
    if (voiceChannel != 0) leaveVoice()
    if (!isStillCurrent(request, this, pageRevision, voiceRevision)) return
    val started = jo(rpc.mutate(if (group) "calls.startGroup" else "calls.start", obj(
        "channelId" to targetChannel, "takeover" to group
    )))
    if (isStillCurrent(request, this, pageRevision, voiceRevision)) receiveCall(started)
    } finally {
        pendingCallStarts.remove(key)
    }
}

// 账号、通话选择、导航与语音选择都未变化时才仍是当前请求。
private fun isStillCurrent(
    request: MediaPermissionContext,
    model: InoriModel,
    pageRevision: Long,
    voiceRevision: Long,
): Boolean = request.account == model.accountGeneration && request.calls == model.callSelectionRevision &&
    pageRevision == model.navigationRevision && voiceRevision == model.voiceSelectionRevision
