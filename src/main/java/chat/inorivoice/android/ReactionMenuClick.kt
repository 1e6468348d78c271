/*
 * Handles a tap on one emoji in a message's reaction menu by starting the reaction update and then
 * clearing the selection.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReactionMenuClick(
    private val model: InoriModel,
    private val msg: JSONObject,
    private val actions: MessageCollectionSurface,
    private val selected: MutableState<JSONObject?>,
    private val emoji: String
) : () -> Unit {
    override fun invoke() {
        // Does nothing when menuCurrent reports false for this message and selection.
        if (!menuCurrent(msg, model, actions, selected)) return
        model.run(model.t("更新表情回应", "Update reaction")) {
            updateReactionAction(model, msg, emoji, actions)
        }
        // The selection is cleared after model.run is called.
        selected.value = null
    }
}
