/*
 * Queries advanced screen capability; a reply without canPublish yields false.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun VoiceEngine.monitorAdvancedScreensAllowed(input: JSONObject): Boolean =
    jo(rpc.queryOrigin("voice.advancedScreenCapability", input)).optBoolean("canPublish")
