/*
 * Makes a listed user the selected user when invoked as a click handler. The user must still be
 * current in the friends content and must still be among the users that can be started for the
 * present query. After both checks pass, focus is cleared and the keyboard hidden before the
 * selection is stored.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

internal class FriendsSelectUserAction(
    private val surface: MessageCollectionSurface,
    private val m: InoriModel,
    private val query: MutableState<String>,
    private val u: JSONObject,
    private val manager: FocusManager,
    private val controller: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        if (!friendsContentCurrent(surface, m)) return
        // The match is by id against a freshly filtered list, so a user dropped since rendering is
        // ignored and the stored object comes from that list.
        val current = friendsContentStartableUsers(m, query).firstOrNull { it.id() == u.id() }
            ?: return
        manager.clearFocus()
        controller?.hide()
        m.selectedUser = current
    }
}
