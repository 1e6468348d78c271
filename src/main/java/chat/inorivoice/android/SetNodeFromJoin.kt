/*
 * Sets the engine's node to the join reply's mediaNode id, falling back to "tokyo" when mediaNode
 * is absent or s gives null.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class SetNodeFromJoin(private val engine: VoiceEngine, private val joined: JSONObject) {
    fun run() {
        val node = joined.optJSONObject("mediaNode")
        engine.node = node?.s("id") ?: "tokyo"
    }
}
