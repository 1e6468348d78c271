/*
 * Deletes a channel with an RPC mutation inside deletion.commit, then refreshes the structure and
 * dismisses, running each step only while channelDeleteDialogValid holds.
 */
package chat.inorivoice.android

import org.json.JSONObject

suspend fun channelDeleteAction(
    deletion: ManagementEdit,
    model: InoriModel,
    deleted: () -> Unit,
    ch: JSONObject,
    current: () -> Boolean
) {
    deletion.commit("delete") {
        if (channelDeleteDialogValid(deletion, current, model)) {
            model.rpc.mutate("channels.delete", obj("channelId" to ch.id()))
        }
    }
    // Stop here if the check fails after the commit, so neither the refresh nor the dismiss runs.
    if (!channelDeleteDialogValid(deletion, current, model)) return
    model.refreshStructure { channelDeleteDialogValid(deletion, current, model) }
    if (channelDeleteDialogValid(deletion, current, model)) deletion.dismiss(deleted)
}

/** Deleting may go on while the edit and caller are current, the user is signed in and manages channels. */
internal fun channelDeleteDialogValid(deletion: ManagementEdit, current: () -> Boolean, model: InoriModel): Boolean =
    deletion.current() && current() && model.loggedIn && model.can("MANAGE_CHANNELS")
