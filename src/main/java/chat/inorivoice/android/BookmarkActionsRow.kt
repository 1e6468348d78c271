/*
 * Provides the content of a flow row as a composable receiver function that emits a text button
 * and an outlined button for one message. Both buttons get the same model, message, surface, scope
 * and shared state, passed on to their click handlers, and use the same enable rule.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Action buttons shown under a bookmark whose reminder has been delivered.
internal class BookmarkActionsRow(
    private val m: InoriModel,
    private val message: JSONObject,
    private val surface: MessageCollectionSurface,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String>
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
            // Enabled only when the shared busy flag is clear and this message's id is not in the
            // model's pending bookmark set.
            TextButton(
                onClick = remember(surface, busy, m, scope, actionError, message) {
                    // Keyed on all six inputs, so the same handler instance is kept across
                    // recompositions and rebuilt only when one of them changes.
                    DismissDueReminder(
                        message,
                        surface,
                        m,
                        scope,
                        busy,
                        actionError
                    )
                },
                enabled = !busy.value && !m.bookmarks.pending.contains(message.id()),
                content = BookmarkTextButtonContent(m)
            )
            // Same remember keys and enable rule as the text button, so both buttons turn on and
            // off together.
            OutlinedButton(
                onClick = remember(surface, busy, m, scope, actionError, message) {
                    KeepDueReminder(
                        message,
                        surface,
                        m,
                        scope,
                        busy,
                        actionError
                    )
                },
                enabled = !busy.value && !m.bookmarks.pending.contains(message.id()),
                content = BookmarkOutlinedButtonContent(
                    m
                )
            )
        }
}
