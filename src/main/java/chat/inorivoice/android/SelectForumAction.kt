/*
 * A click callback that stores forum.id() from the forum JSON object into directoryChannel.
 * Nothing changes unless current(surface, stillCurrent) returns true at click time.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject

internal class SelectForumAction(
    private val directoryChannel: MutableIntState,
    private val forum: JSONObject,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean
) : () -> Unit {
    override fun invoke() {
        if (current(surface, stillCurrent)) {
            directoryChannel.intValue = forum.id()
        }
    }
}
