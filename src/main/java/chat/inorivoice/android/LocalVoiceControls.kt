/*
 * Clamps per-participant gain values and builds a LocalAudioRealm from a server origin, with an
 * optional server id.
 */
package chat.inorivoice.android

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal const val MAX_PARTICIPANT_VOICE_GAIN = 3f

internal const val MAX_PARTICIPANT_SCREEN_GAIN = 2f

internal fun boundedParticipantGain(
    value: Float,
    max: Float,
): Float = value.takeIf { it.isFinite() }?.coerceIn(0f, max) ?: 1f

internal fun localAudioRealm(
    origin: String,
    serverId: String = "",
): LocalAudioRealm {
    val normalized = origin.toHttpUrlOrNull()
        ?.newBuilder()
        ?.username("")
        ?.password("")
        ?.encodedPath("/")
        ?.query(null)
        ?.fragment(null)
        ?.build()
        ?.toString()
        ?.removeSuffix("/")
        ?: origin
    // Both listed origins map to the same display value.
    val display = normalized.takeIf {
        it !in setOf(ORIGIN, ACCOUNT_ORIGIN)
    } ?: ACCOUNT_ORIGIN
    return LocalAudioRealm(display, serverId)
}
