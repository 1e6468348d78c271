/*
 * Turns each advanced-screen change event into a Unit signal on updates and returns the subscribe
 * result.
 */
package chat.inorivoice.android

import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

internal suspend fun subscribeAdvancedScreenChanges(
    engine: VoiceEngine,
    input: JSONObject,
    updates: Channel<Unit>,
): Int =
    engine.rpc.subscribe("voice.onAdvancedScreenChange", input) {
        // trySend never suspends, so it cannot stall the event handler.
        updates.trySend(Unit)
    }
