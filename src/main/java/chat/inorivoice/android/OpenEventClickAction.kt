/*
 * A click handler that can be passed as a plain function value; each call launches a coroutine in
 * scope that opens the given item.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class OpenEventClickAction(
    private val scope: CoroutineScope,
    private val state: CommunityEventsState,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        scope.launch { state.open(item.id()) }
    }
}
