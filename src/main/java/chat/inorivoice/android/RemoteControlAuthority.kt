/*
 * Declares a remote control authority: validity checks, path subscriptions returning ids for
 * unsubscribe, and JSON requests and revocation.
 */
package chat.inorivoice.android

import org.json.JSONObject

interface RemoteControlAuthority {
    fun current(): Boolean
    fun canRevoke(): Boolean

    suspend fun subscribe(path: String, receive: (JSONObject) -> Unit): Int
    fun unsubscribe(id: Int)

    suspend fun request(input: JSONObject)
    suspend fun revoke(input: JSONObject)
}
