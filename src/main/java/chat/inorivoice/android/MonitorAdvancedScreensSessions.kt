/*
 * Fetches the advanced screens from the origin as a parsed JSON object.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.monitorAdvancedScreensSessions(input: JSONObject): JSONObject =
    jo(rpc.queryOrigin("voice.getAdvancedScreens", input))
