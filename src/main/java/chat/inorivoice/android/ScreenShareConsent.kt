/*
 * Holds a screen-share consent with the account generation it was granted under, plus the chosen
 * quality, mode and options.
 */
package chat.inorivoice.android

internal data class ScreenShareConsent(
    val request: ScreenShareRequest,
    val accountGeneration: Long,
    val quality: ScreenShareQuality,
    val mode: ScreenShareMode = ScreenShareMode.SCREEN,
    val advanced: Boolean = false,
    val preference: ScreenSharePreference = ScreenSharePreference.SDK_DEFAULT,
) {
    /**
     * True only for the same generation, channel and user.
     */
    fun matches(generation: Long, channelId: Int, userId: Int) =
        accountGeneration == generation && request.channelId == channelId && request.userId == userId
}
