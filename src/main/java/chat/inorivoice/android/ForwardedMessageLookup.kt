/*
 * Queries the RPC layer for a forwarded message's source, then opens it through openSearchResult
 * when both ids are positive; errors or missing ids set unavailable, and busy is always reset.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

// Opens the original of a forwarded message, or marks it unavailable when it can't be resolved.
internal suspend fun forwardedMessageLookup(
    model: InoriModel,
    message: JSONObject,
    session: Long,
    unavailable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        val source = model.rpc.query(
            "messages.getForwardSource",
            obj("messageId" to message.id()),
        ) as? JSONObject
        // Drops a reply that arrives after logout or an account switch, leaving unavailable
        // untouched.
        if (model.accountGeneration != session || !model.loggedIn) return
        if (source == null || source.id("messageId") <= 0 || source.id("channelId") <= 0) {
            unavailable.value = true
            return
        }
        model.openSearchResult(
            obj(
                "id" to source.id("messageId"),
                "channelId" to source.id("channelId"),
                "parentMessageId" to source.opt("parentMessageId"),
            ),
        )
    } catch (error: CancellationException) {
        // Rethrows cancellation so the coroutine stops instead of showing unavailable.
        throw error
    } catch (_: Exception) {
        unavailable.value = true
    } finally {
        busy.value = false
    }
}
