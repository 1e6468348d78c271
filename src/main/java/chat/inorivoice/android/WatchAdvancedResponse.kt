/*
 * Sends the voice.watchAdvancedScreen mutation for the screen and wraps the reply via jo.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.watchAdvancedResponse(screen: AdvancedScreen): JSONObject =
    jo(mediaMutate("voice.watchAdvancedScreen", screen.input()))
