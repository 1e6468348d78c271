/*
 * A coroutine body that requests focus on keepEditingFocus only when profileEditorContentCurrent
 * confirms this surface, owner and model are still current. Otherwise it does nothing.
 */
package chat.inorivoice.android

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ProfileEditorKeepEditingFocusEffect(
    private val keepEditingFocus: FocusRequester,
    private val surface: MessageCollectionSurface,
    private val owner: Int,
    private val model: InoriModel,
    private val stillCurrent: () -> Boolean,
) {
    suspend operator fun CoroutineScope.invoke() {
        if (profileEditorContentCurrent(surface, owner, model, stillCurrent)) keepEditingFocus.requestFocus()
    }
}
