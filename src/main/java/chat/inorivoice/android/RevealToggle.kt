/*
 * Toggles whether one login row's address and location are shown by adding or removing that
 * login's id in the revealed set, after checking permission.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RevealToggle(
    private val visible: Boolean,
    private val login: JSONObject,
    private val model: InoriModel,
    private val surface: MessageCollectionSurface?,
    private val stillCurrent: () -> Boolean,
    private val revealed: MutableState<Set<Int>>,
    private val rows: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        // Permission is checked again at tap time because it may have changed since the row was
        // drawn.
        if (recentLoginsDialogAllowed(model, surface, stillCurrent)) {
            // With revealed {3}, a visible row for id 3 leaves {}; a hidden one gives {3} again,
            // and Set ignores duplicates.
            revealed.value =
                if (visible) revealed.value - login.id() else revealed.value + login.id()
        } else {
            // No longer allowed to view: drop everything shown so far
            rows.value = emptyList()
            revealed.value = emptySet()
        }
    }
}
