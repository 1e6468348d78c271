/*
 * Maps a tool operation onto RPC: read becomes a query and write a mutation under prefix; tactics
 * tools may also mutate signal or library; anything else throws.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal suspend fun channelToolRpcCall(
    m: InoriModel,
    prefix: String,
    kind: String,
    method: String,
    input: JSONObject,
): Any? = when (method) {
    "read" -> m.rpc.query("$prefix.read", input)
    "write" -> m.rpc.mutate("$prefix.write", input)
    else -> if (kind == "tactics" && method in setOf("signal", "library")) {
        m.rpc.mutate("tactics.$method", input)
    } else {
        error("Unsupported operation")
    }
}
