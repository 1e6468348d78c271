/*
 * Suspends until one update signal arrives, consuming that single signal.
 */
package chat.inorivoice.android

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitAdvancedScreenUpdate(updates: Channel<Unit>) {
    updates.receive()
}
