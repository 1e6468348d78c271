/*
 * Deletes a category with an RPC mutation inside edit.commit, then refreshes the linked structure
 * and dismisses, running each step only while categoryDeleteDialogValid holds.
 */
package chat.inorivoice.android

import org.json.JSONObject

suspend fun categoryDeleteAction(
    edit: ManagementEdit,
    model: InoriModel,
    deleted: () -> Unit,
    category: JSONObject,
    current: () -> Boolean
) {
    edit.commit("delete") {
        if (categoryDeleteDialogValid(edit, current, model)) {
            model.rpc.mutate("categories.delete", obj("categoryId" to category.id()))
        }
    }
    // Stop here if the check fails after the commit, so neither the refresh nor the dismiss runs.
    if (!categoryDeleteDialogValid(edit, current, model)) return
    model.refreshLinkedStructure { categoryDeleteDialogValid(edit, current, model) }
    if (categoryDeleteDialogValid(edit, current, model)) edit.dismiss(deleted)
}

/** Deleting may go on while the edit and caller are current, the user is signed in and manages categories. */
internal fun categoryDeleteDialogValid(edit: ManagementEdit, current: () -> Boolean, model: InoriModel): Boolean =
    edit.current() && current() && model.loggedIn && model.can("MANAGE_CATEGORIES")
