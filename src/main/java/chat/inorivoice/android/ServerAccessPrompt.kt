/*
 * Holds a server access request's flags and a deferred string reply completed later.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CompletableDeferred

class ServerAccessPrompt(
    val rejected: Boolean,
    val reconnecting: Boolean,
) {
    val response = CompletableDeferred<String>()
}
