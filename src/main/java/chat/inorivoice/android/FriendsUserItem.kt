/*
 * Renders a user search result row through UserRow. A tap collapses the friends panel, scrolls the
 * surface to the top and records a score for the user. It then clears the query, the search state,
 * focus and the keyboard, and only after all that opens a conversation with the user's id.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.json.JSONObject

private class FriendsUserItem(
  private val items: List<Any>,
  private val m: InoriModel,
  private val surface: MessageCollectionSurface,
  private val query: MutableState<String>,
  private val focus: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    val user = items[index] as JSONObject
    // optString yields an empty string when the user has no id, and that empty string is passed to
    // openConversation.
    UserRow(m, user, onClick = {
      m.friendsActiveCollection = null
      m.setFriendsExpanded(false)
      surface.requestScrollToItem(0)
      m.score(user)
      query.value = ""
      m.userSearchUserId = ""
      m.userSearchResults = null
      m.userSearchError = ""
      focus.clearFocus(force = true)
      keyboard?.hide()
      m.openConversation(user.optString("id"))
    })
  }
}
