/*
 * Handles a tap on a community in the directory sheet. If the user is already a member, it opens
 * that community at once. Otherwise it launches a coroutine that joins the public community,
 * refreshes and opens it. Shared states track the join in progress, the error text, the loading
 * flag and the alive flag. Every step after a suspension re-checks the alive flag, login, account
 * generation and navigation revision, so a stale coroutine writes nothing once the user has logged
 * out, switched accounts, navigated or dismissed the sheet.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readSearch(state: MutableState<String>): String =
    state.value

private fun readDirectory(state: MutableState<List<JSONObject>>): List<JSONObject> =
    state.value

private fun readCount(state: MutableIntState): Int =
    state.intValue

private fun readOpen(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readJoining(state: MutableState<Int?>): Int? =
    state.value

private fun writeJoining(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readError(state: MutableState<String>): String =
    state.value

private fun writeError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLoading(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAlive(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeAlive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * True only while the sheet is alive, the user is logged in, and the account generation still
 * equals the one captured when the sheet opened.
 */
private fun isSheetCurrent(model: InoriModel, account: Long, alive: MutableState<Boolean>): Boolean =
    readAlive(alive) && model.loggedIn && account == model.accountGeneration

/**
 * Adds the requirement that navigation has not changed since the tap.
 */
private fun isSheetOpenValid(
    navigation: Long,
    model: InoriModel,
    account: Long,
    alive: MutableState<Boolean>
) = isSheetCurrent(model, account, alive) && navigation == model.navigationRevision

private fun dismissSheet(close: () -> Unit, alive: MutableState<Boolean>) {
    // The flag is cleared before close(), so any coroutine still running fails its next validity
    // check.
    writeAlive(alive, false)
    close()
}

private fun openSheet(
    model: InoriModel,
    scope: kotlinx.coroutines.CoroutineScope,
    account: Long,
    alive: MutableState<Boolean>,
    joining: MutableState<Int?>,
    directory: MutableState<List<JSONObject>>,
    close: () -> Unit,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    acceptedJoins: SnapshotStateList<Int>,
    id: Int
) {
    if (!isSheetCurrent(model, account, alive)) return
    // Ignore taps while a join is still in progress.
    if (readJoining(joining) != null) return
    val members = readDirectory(directory)
    val community = members.firstOrNull { it.id() == id } ?: return
    val navigation = model.navigationRevision
    // Falls back to the model's own community list. There, entries without an isMember field count
    // as members.
    val currentMember = model.communities.any {
        it.id() == id && it.optBoolean("isMember", true)
    }

    // For example, if the directory entry has isMember false and the model lists no such
    // community, the join path runs. Any other combination opens the community directly.
    if (!community.optBoolean("isMember") && !currentMember) {
        writeJoining(joining, id)
        writeError(error, "")
        writeLoading(loading, false)
        // Join the public community once, then refresh and open it.
        scope.launch {
            try {
                if (!isSheetOpenValid(navigation, model, account, alive)) return@launch
                // Records successful joins, so a retry after a failed refresh does not call
                // joinPublic again.
                if (!acceptedJoins.contains(id)) {
                    model.rpc.mutate("communities.joinPublic", obj("communityId" to id))
                    if (!isSheetOpenValid(navigation, model, account, alive)) return@launch
                    acceptedJoins.add(id)
                }
                if (!isSheetOpenValid(navigation, model, account, alive)) return@launch
                val refreshed = model.refreshAndOpenCommunity(id) {
                    isSheetOpenValid(navigation, model, account, alive)
                }
                if (refreshed) {
                    // Success needs only the weaker current-sheet check. The sheet is dismissed
                    // even if the navigation revision has changed.
                    if (isSheetCurrent(model, account, alive)) dismissSheet(close, alive)
                } else if (isSheetOpenValid(navigation, model, account, alive)) {
                    writeError(error, model.t(
                        "\u5df2\u52a0\u5165\u670d\u52a1\u5668\uff0c\u4f46\u5237\u65b0\u5931\u8d25\u3002\u8bf7\u91cd\u8bd5\u3002",
                        "Joined the server, but refresh failed. Please retry."
                    ))
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of showing as an error.
                throw e
            } catch (e: Exception) {
                if (isSheetOpenValid(navigation, model, account, alive)) {
                    writeError(error, failureText(model, e))
                }
            } finally {
                // Clears the in-progress marker on every outcome, but only if the sheet still
                // belongs to this account.
                if (isSheetCurrent(model, account, alive)) writeJoining(joining, null)
            }
        }
    } else {
        model.community = id
        model.tab = "home"
        model.page = "channels"
        dismissSheet(close, alive)
    }
}
