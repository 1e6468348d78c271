/*
 * Builds the voice-join request, where deafening also mutes the mic, and republishes screen
 * viewers for the current selection.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal fun voiceJoinInput(
    channel: Int,
    mute: Boolean,
    deafen: Boolean,
    resumeOnly: Boolean
): JSONObject = obj(
    "channelId" to channel,
    "resumeOnly" to resumeOnly,
    "client" to "native",
    "mediaNodeProtocol" to 2,
    "mediaPreference" to "auto",
    "state" to obj("micMuted" to (mute || deafen), "soundMuted" to deafen)
)

internal suspend fun publishCurrentScreenViewers(
    selected: Pair<Int, String?>,
    current: () -> Pair<Int, String?>?,
    viewers: List<Int>?,
    publish: suspend (List<Int>?) -> Unit
) {
    // Publishes nothing if the channel is 0, the second value is null or current() differs;
    // repeated viewers are dropped.
    selected.takeIf { it.first != 0 && it.second != null && it == current() }?.let { publish(viewers?.distinct()) }
}
