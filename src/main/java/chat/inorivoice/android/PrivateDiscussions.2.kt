/*
 * Loads, filters and reconciles the private discussions of a parent channel for a message surface,
 * keeping their state in Compose MutableState holders that callers pass in. A load snapshots an
 * access fingerprint, runs the threads.listPrivate query, and applies the result only if the same
 * channel is still shown and the fingerprint is unchanged. Applying it prunes selected ids to the
 * returned candidates and adopts the returned current discussion if none is open. Removal closes
 * the surface, can drop local access and refreshes the structure, with account-generation checks
 * so stale sessions change nothing.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Each helper below only reads or assigns the holder's value; callers pass the holder itself, so
 * the helper sees the value at the moment it runs.
 */
private fun readThreadsJson(state: MutableState<JSONObject?>) = state.value
private fun readCurrentJson(state: MutableState<JSONObject?>) = state.value
private fun readPendingFlag(state: MutableState<Boolean>) = state.value
private fun readBusyFlag(state: MutableState<Boolean>) = state.value
private fun readNameText(state: MutableState<String>) = state.value
private fun readNameSnapshot(state: MutableState<String>) = state.value
private fun readVisibleFlag(state: MutableState<Boolean>) = state.value
private fun readTitleText(state: MutableState<String>) = state.value
private fun readTitleSnapshot(state: MutableState<String>) = state.value
private fun readSearchText(state: MutableState<String>) = state.value
private fun readPreviewText(state: MutableState<String>) = state.value
private fun readLabelText(state: MutableState<String>) = state.value
private fun readLockedFlag(state: MutableState<Boolean>) = state.value
private fun readIdSet(state: MutableState<Set<Int>>) = state.value
private fun readSelectedFlag(state: MutableState<Boolean>) = state.value
private fun readRangePair(state: MutableState<Pair<Int, Int>>) = state.value
private fun readOpenFlag(state: MutableState<Boolean>) = state.value
private fun readSavingFlag(state: MutableState<Boolean>) = state.value
private fun readSlugText(state: MutableState<String>) = state.value
internal fun readCommittedRefresh(state: MutableState<CommittedRefresh?>) = state.value
private fun writePendingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeBusyFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeLockedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSelectedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeOpenFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeSavingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeNameText(state: MutableState<String>, value: String) { state.value = value }
private fun writeNameSnapshot(state: MutableState<String>, value: String) { state.value = value }
private fun writeTitle(state: MutableState<String>, value: String) { state.value = value }
private fun writeThreadsJson(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun writeCurrentJson(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun writeIdSet(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }
internal fun readDirectoryFresh(state: MutableState<Boolean>) = state.value
internal fun readSelected(state: MutableState<Set<Int>>) = state.value
internal fun writeSelected(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }
internal fun writeCommittedRefresh(state: MutableState<CommittedRefresh?>, value: CommittedRefresh) { state.value = value }
internal fun writeName(state: MutableState<String>, value: String) { state.value = value }
internal fun writeSelectionAdjusted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readFailed(state: MutableState<Boolean>) = state.value
internal fun readFailureMessage(state: MutableState<String>) = state.value
internal fun readDirectory(state: MutableState<JSONObject?>) = state.value
internal fun readDetail(state: MutableState<JSONObject?>) = state.value
internal fun readBusy(state: MutableState<Boolean>) = state.value

// Fingerprint of the access-relevant state; a loaded result is only applied while it is unchanged.
internal fun authorization(model: InoriModel) = listOf(
    model.pollAccessRevision,
    model.bootstrap.opt("channelPermissions"),
    model.bootstrap.opt("roles"),
    model.bootstrap.opt("communities"),
    model.channels.map { it.id() to it.opt("privateDiscussion") },
).joinToString("|")

/**
 * True only when an open discussion has a channel name that differs from the trimmed title
 * snapshot; a missing current object or name yields false.
 */
internal fun hasNameDraft(
    currentJson: MutableState<JSONObject?>,
    titleText: MutableState<String>,
) = readCurrentJson(currentJson)?.optJSONObject("channel")?.s("name")
    ?.let { it != readTitleSnapshot(titleText).trim() } == true

/**
 * All three must hold: the surface is still shown, the model still points at this channel, and
 * private discussions are still available.
 */
internal fun current(surface: MessageCollectionSurface, model: InoriModel, channel: Int) =
    surface.current() && model.channel == channel && privateDiscussionsAvailable(model)

/**
 * Each step is skipped if the user logged out or the account generation changed since the surface
 * opened, so an old session never touches the new one.
 */
internal fun reconcileRemoval(
    model: InoriModel,
    accountAtOpen: Long,
    surface: MessageCollectionSurface,
    dismiss: () -> Unit,
    channel: Int,
    removeAccess: Boolean,
    deleted: Boolean,
) {
    if (!model.isSameSession(accountAtOpen)) return
    // The surface is dismissed before the list refresh, so it closes even if the refresh fails.
    if (surface.current()) surface.dismiss(dismiss)
    if (removeAccess) model.removePrivateDiscussionAccess(channel)
    model.run {
        try {
            if (model.isSameSession(accountAtOpen)) {
                // The same session check is passed into refreshStructure as a predicate,
                // presumably so it can be rechecked while the refresh runs.
                model.refreshStructure { model.isSameSession(accountAtOpen) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // reported as a refresh error.
            throw e
        } catch (e: Exception) {
            // The message depends on whether the discussion was deleted or left; the deleted
            // variant warns not to delete again, because the deletion already succeeded.
            if (model.isSameSession(accountAtOpen)) model.setError(model.t(
                if (deleted) "\u8ba8\u8bba\u5df2\u5220\u9664\uff0c\u4f46\u5217\u8868\u5237\u65b0\u5931\u8d25\u3002\u8bf7\u5237\u65b0\u670d\u52a1\u5668\u5217\u8868\uff0c\u65e0\u9700\u518d\u6b21\u5220\u9664\u3002"
                else "\u5df2\u9000\u51fa\u8ba8\u8bba\uff0c\u4f46\u5217\u8868\u5237\u65b0\u5931\u8d25\u3002\u8bf7\u5237\u65b0\u670d\u52a1\u5668\u5217\u8868\u3002",
                if (deleted) "The discussion was deleted, but the list could not refresh. Refresh the server list; do not delete again."
                else "You left the discussion, but the list could not refresh. Refresh the server list.",
            ))
        }
    }
}

internal fun InoriModel.isSameSession(accountAtOpen: Long) =
    loggedIn && accountAtOpen == accountGeneration

/**
 * Reads an int array, dropping non-positive entries (optInt gives 0 for non-numeric items); a null
 * object or missing key gives an empty list.
 */
internal fun JSONObject?.ids(key: String) =
    this?.optJSONArray(key)?.let { array -> List(array.length()) { array.optInt(it) } }
        ?.filter { it > 0 }.orEmpty()

/**
 * Falls back to the given channel when no threads result is loaded or it has no parentChannelId.
 */
internal fun parentChannel(channel: Int, state: MutableState<JSONObject?>) =
    readThreadsJson(state)?.optInt("parentChannelId", channel) ?: channel

/**
 * The name in the loaded threads rows wins; otherwise the model's channel list is used, and an
 * unknown id gives an empty string.
 */
internal fun title(model: InoriModel, state: MutableState<JSONObject?>, channelId: Int): String {
    readThreadsJson(state)?.rows("threads")?.find { it.optJSONObject("channel")?.id() == channelId }
        ?.optJSONObject("channel")?.s("name")?.let { return it }
    return model.channels.find { it.id() == channelId }?.s("name").orEmpty()
}

internal suspend fun load(
    model: InoriModel,
    parentId: Int,
    busy: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    nameDraft: MutableState<String>,
    threadsJson: MutableState<JSONObject?>,
    idSet: MutableState<Set<Int>>,
    selectedFlag: MutableState<Boolean>,
    currentJson: MutableState<JSONObject?>,
    nameSnapshot: MutableState<String>,
    pendingFlag: MutableState<Boolean>,
    titleText: MutableState<String>,
) {
    // The flag is cleared before the query and set again only once a result is applied, so it
    // stays false when the result is discarded.
    writeBusyFlag(busy, false)
    val beforeRefresh = authorization(model)
    val result = model.rpc.query(
        "threads.listPrivate",
        obj("parentChannelId" to parentId),
    ).jo()
    // Discards the result if the user moved away or access changed during the query, e.g. after a
    // role change.
    if (!current(surface, model, parentId) || beforeRefresh != authorization(model)) return
    val preservedName = beforeRefresh
    writeNameText(nameDraft, preservedName)
    writeThreadsJson(threadsJson, result)
    writeBusyFlag(busy, true)
    val candidates = result.ids("candidateIds").toSet()
    // Keeps only selected ids the server still offers, e.g. selection {3, 5} with candidates {5,
    // 8} becomes {5}; the flag is set only when something was dropped.
    val filtered = readIdSet(idSet).intersect(candidates)
    if (filtered.size != readIdSet(idSet).size) {
        writeIdSet(idSet, filtered)
        writeSelectedFlag(selectedFlag, true)
    }
    // A current discussion from the server is adopted only when none is open locally, so an open
    // one is never replaced.
    if (readCurrentJson(currentJson) == null) {
        result.optJSONObject("current")?.let { current ->
            writeNameSnapshot(nameSnapshot, preservedName)
            writePendingFlag(pendingFlag, false); writeCurrentJson(currentJson, current)
            writeTitle(titleText, current.optJSONObject("channel")?.s("name")
                ?: title(model, threadsJson, current.optJSONObject("thread")!!.id("channelId")))
        }
    }
}
