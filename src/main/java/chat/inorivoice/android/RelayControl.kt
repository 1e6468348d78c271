/*
 * Sends a control.relay mutation only while the authority is current, and throws
 * IllegalStateException otherwise.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun relayControl(authority: ViewerAuthority, rpc: Rpc, input: JSONObject) =
    if (!authority.current()) throw IllegalStateException("Check failed.") else
        jo(rpc.mutate("control.relay", input))
