/*
 * Accepts an incoming private call after a media permission prompt. The call's key in
 * pendingCallAccepts blocks duplicate accepts, and ordinary voice is left first. Then calls.accept
 * is sent, and the reply reaches receiveCall only if the account, call-selection, navigation and
 * voice revisions still match the values predicted before leaving voice.
 */
package chat.inorivoice.android

internal suspend fun InoriModel.acceptPrivateCall(request: MediaPermissionContext) {
    // 权限确认期间状态可能已变化：只有仍匹配原请求时才继续。
    if (!request.matches(this)) return
    val call = privateCall ?: return
    val id = callAcceptKey(call)
    // 同一来电同时只接听一次。
    if (pendingCallAccepts.containsKey(id)) return
    pendingCallAccepts[id] = true
    try {
    // 预期退出普通语音后的版本号。
    val pageRevision = navigationRevision + if (voiceChannel != 0 && page == "voice") 1 else 0
    val voiceRevision = voiceSelectionRevision + if (voiceChannel != 0) 1 else 0
    // 接听前先退出普通语音。
    if (voiceChannel != 0) leaveVoice()
    if (!isStillCurrent(request, this, pageRevision, voiceRevision)) return
    val accepted = jo(rpc.mutate("calls.accept", obj("callId" to call.s("id"))))
    if (isStillCurrent(request, this, pageRevision, voiceRevision)) receiveCall(accepted)
    } finally {
        // The key is always freed, even on an early return or an exception, so a later accept can
        // try again.
        pendingCallAccepts.remove(id)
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
