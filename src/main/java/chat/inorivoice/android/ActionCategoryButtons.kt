/*
 * Draws a Cancel button and a Mark as read button for the category action dialog held in
 * actionCategory. Cancel only clears that state. Mark as read first checks that the dialog still
 * matches the community, access revision and category it was built for. If so, it clears the
 * dialog and marks the community read through model.run, using a localized label.
 */
package chat.inorivoice.android

import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ActionCategoryButtons(
    private val actionCategory: MutableState<JSONObject?>,
    private val active: Boolean,
    private val owner: MessageCollectionSurface,
    private val model: InoriModel,
    private val community: Int,
    private val accessRevision: Long,
    private val category: JSONObject,
    private val generation: Long
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { actionCategory.value = null }) {
            with(CancelTextContent(model)) { this@TextButton.invoke() }
        }
        Button(onClick = ::markAsRead) {
            with(MarkAsReadTextContent(model)) { this@Button.invoke() }
        }
    }

    /** Only acts while the dialog still belongs to the current community, access revision and category. */
    private fun markAsRead() {
        // The category check uses `===`, so a replaced category object makes the click do nothing,
        // even if its content is equal.
        if (active &&
            owner.current() &&
            model.community == community &&
            model.pollAccessRevision == accessRevision &&
            actionCategory.value === category
        ) {
            actionCategory.value = null
            model.run(model.t("标记服务器为已读", "Mark server as read")) {
                model.markCommunityRead(community, generation, id(category))
            }
        }
    }
}
