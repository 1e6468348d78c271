/*
 * Creates a private discussion under the current channel through an RPC mutation, then clears the
 * create form and reloads the directory.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createPrivateDiscussion(model: InoriModel, directoryFresh: MutableState<Boolean>, committedRefresh: MutableState<CommittedRefresh?>, channel: Int, directory: MutableState<JSONObject?>, name: MutableState<String>, selected: MutableState<Set<Int>>, surface: MessageCollectionSurface, selectionAdjusted: MutableState<Boolean>, directoryAuthorization: MutableState<String>, detail: MutableState<JSONObject?>, detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>, editName: MutableState<String>, deleteTarget: MutableState<Pair<Int, Int>?>, failed: MutableState<Boolean>, failureMessage: MutableState<String>) {
    // Returns without sending a request when the directory is stale or a committed refresh is
    // still pending.
    if (!readDirectoryFresh(directoryFresh) || readCommittedRefresh(committedRefresh) != null) return
    // The result is dropped if the surface stopped being current during the suspended call.
    // Otherwise the committed refresh is recorded before the form is cleared and refreshDirectory
    // runs, so the guard above blocks another create while that record remains set.
    val result = jo(model.rpc.mutate("threads.createPrivate", obj("parentChannelId" to parentChannel(channel, directory), "name" to name.value.trim(), "memberIds" to JSONArray(readSelected(selected).toList())))); if (!current(surface, model, channel)) return; val thread = result.optJSONObject("channel")!!; writeCommittedRefresh(committedRefresh, CommittedRefresh(id(thread), true)); writeName(name, ""); writeSelected(selected, emptySet()); writeSelectionAdjusted(selectionAdjusted, false); PrivateDiscussions.refreshDirectory(model, committedRefresh, surface, channel, directoryFresh, directoryAuthorization, directory, selected, selectionAdjusted, detail, detailAuthorization, detailConflict, editName, deleteTarget, failed, failureMessage)
}
