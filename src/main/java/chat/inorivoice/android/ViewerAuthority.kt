/*
 * Allows remote control RPC calls only while the session matches values captured at construction:
 * login, account generation, connection revision and token. Revoking needs only that match.
 * Requesting and subscribing also need the permission context and control source to match, and
 * fail through check otherwise.
 */
package chat.inorivoice.android

import org.json.JSONObject

internal class ViewerAuthority(
    private val m: InoriModel,
    private val context: MediaPermissionContext,
    private val rpc: Rpc,
    private val connection: Int,
    private val token: String,
    private val source: RemoteControlSource,
) : RemoteControlAuthority {
    override fun canRevoke() = m.loggedIn && m.accountGeneration == context.account &&
        rpc.connected && rpc.connectionRevision == connection && rpc.token == token

    override fun current() = canRevoke() && context.matches(m) && m.voice.controlSource == source

    override suspend fun request(input: JSONObject) {
        check(current())
        rpc.mutate("control.request", input)
    }

    override suspend fun revoke(input: JSONObject) {
        if (canRevoke()) rpc.mutate("control.revoke", input)
    }

    override suspend fun subscribe(path: String, receive: (JSONObject) -> Unit): Int {
        check(current())
        // Payloads that are not JSONObject are dropped without calling receive.
        return rpc.subscribe(path) { receive(it as? JSONObject ?: return@subscribe) }
    }

    override fun unsubscribe(id: Int) = rpc.unsubscribe(id)
}
