/*
 * Renders the friends-list search row as a lazy-list item: a single-line search field bound to the
 * shared query state and an add-friend icon beside it. Text edits and icon clicks take effect only
 * while surface.current() is true, so input that arrives after the surface stops being current is
 * dropped. The keyboard's search action does not touch the query. It only clears focus and hides
 * the keyboard, because the query is already written on every edit.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction

internal class FriendsSearchHeader(
    val manager: FocusManager,
    val controller: SoftwareKeyboardController?,
    val surface: MessageCollectionSurface,
    val query: MutableState<String>,
    val m: InoriModel,
    val windowSequence: MutableLongState,
    val addWindowID: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val options = KeyboardOptions(imeAction = ImeAction.Search)
            val actions = KeyboardActions(
                onSearch = remember(manager, controller) {
                    {
                        manager.clearFocus()
                        controller?.hide()
                    }
                }
            )
            // Writing the query only while the surface is current keeps stale edits from changing
            // the shared search text.
            val onValueChange: (String) -> Unit = remember(surface, query) {
                { if (surface.current()) query.value = it }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                placeholder = { SearchPlaceholder(m)() },
                keyboardOptions = options,
                keyboardActions = actions,
                singleLine = true,
            )
            Glyph(
                InoriIcons.personAdd,
                m.t("添加好友", "Add friend"),
                remember(surface) {
                    {
                        if (surface.current()) {
                            // Each opened add-friend window gets a fresh sequence number
                            windowSequence.longValue = windowSequence.longValue + 1L
                            // Each click writes a new id; for example, a sequence of 4 becomes 5
                            // and addWindowID becomes 5, so the value always differs from any id
                            // set before.
                            addWindowID.value = windowSequence.longValue
                        }
                    }
                },
            )
        }
    }
}
