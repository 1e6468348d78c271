/*
 * Draws one search result as a list row whose headline and supporting text come from the result
 * JSON. Clicking the row jumps to the original message. The click handler is built by
 * searchResultClickAction and remembered.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import org.json.JSONObject

private class SearchResultItem(
    private val items: List<JSONObject>,
    private val m: InoriModel,
    private val surface: MessageCollectionSurface,
    private val openingFile: MutableState<Boolean>,
    private val accessRevision: Long,
    private val close: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Looks up the result by position; the index must fall within items or the call throws.
        val result = items[index]
        // Clicks are off whenever openingFile holds true, and reading its value here recomposes
        // the row when it changes.
        ListItem(
            headlineContent = {
                SearchResultHeadline(result, m)
            },
            supportingContent = {
                SearchResultSupporting(result, m)
            },
            modifier = Modifier.clickable(
                enabled = !openingFile.value,
                onClickLabel = m.t("跳转到原消息", "Jump to original message"),
                role = Role.Button,
                onClick = remember(surface, openingFile, accessRevision, m, close, result) {
                    // Keying remember on all six inputs, accessRevision included, rebuilds the
                    // handler whenever one changes, so it never acts on stale values.
                    searchResultClickAction(
                        surface,
                        accessRevision,
                        m,
                        openingFile,
                        close,
                        result,
                    )
                }
            ),
        )
    }
}
