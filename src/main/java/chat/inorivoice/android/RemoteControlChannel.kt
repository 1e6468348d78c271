/*
 * Declares a channel that starts, sends JSON to paths, and closes.
 */
package chat.inorivoice.android

import org.json.JSONObject

interface RemoteControlChannel {
    fun start()
    fun send(path: String, input: JSONObject): Boolean
    fun close()
}
