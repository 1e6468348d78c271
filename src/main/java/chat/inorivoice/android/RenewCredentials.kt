/*
 * Sends an RPC mutation to renew the screen's credentials for a role and builds credentials from
 * the returned object.
 */
package chat.inorivoice.android

internal suspend fun VoiceEngine.renewCredentials(
    screen: AdvancedScreen,
    role: String,
): AgoraScreenCredentials {
    val result = rpc.mutate("voice.renewAdvancedScreen", screen.input().put("role", role))
    return AgoraScreenCredentials(jo(result).getJSONObject("credentials"))
}
