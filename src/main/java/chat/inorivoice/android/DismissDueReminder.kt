/*
 * Builds a click handler that passes the message id to handleDue with false, where KeepDueReminder
 * passes true; the surface, busy and error state go through unchanged.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun DismissDueReminder(
    message: JSONObject,
    surface: MessageCollectionSurface,
    m: InoriModel,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionError: MutableState<String>
): () -> Unit = {
    handleDue(surface, m, scope, busy, actionError, message.id(), false)
}
