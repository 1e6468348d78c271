/*
 * The private discussion actions the list rows and the management block hand to perform: create,
 * rename, lock, refresh, delete, and adding or removing a member (leaving when it is yourself),
 * each over the screen's shared state holders; plus the small labels of their buttons.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Runs refreshStructure and tells whether its result was applied (the session and check still held). */
internal suspend fun refreshStructureApplied(model: InoriModel, current: () -> Boolean): Boolean {
    // The flag records what the check last returned when refreshStructure consulted it. If the
    // check is never consulted, the result stays false. If it last returned false, the result is
    // also false.
    var applied = false
    model.refreshStructure { current().also { applied = it } }
    return applied
}

/**
 * The same name state fills both the new-name slot and the edit-name slot of
 * createPrivateDiscussion.
 */
internal fun createPrivateDiscussionAction(
    model: InoriModel, committedRefresh: MutableState<CommittedRefresh?>, surface: MessageCollectionSurface, channel: Int,
    directoryFresh: MutableState<Boolean>, directoryAuthorization: MutableState<String>, directory: MutableState<JSONObject?>,
    selected: MutableState<Set<Int>>, selectionAdjusted: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>, name: MutableState<String>,
    deleteTarget: MutableState<Pair<Int, Int>?>, failed: MutableState<Boolean>, failureMessage: MutableState<String>,
): suspend () -> Unit = {
    createPrivateDiscussion(model, directoryFresh, committedRefresh, channel, directory, name, selected, surface, selectionAdjusted,
        directoryAuthorization, detail, detailAuthorization, detailConflict, name, deleteTarget, failed, failureMessage)
}

/**
 * The rename patch carries the edited name with surrounding spaces trimmed. update receives the
 * screen's state holders along with it.
 */
internal fun renameDiscussionAction(
    editName: MutableState<String>, model: InoriModel, detail: MutableState<JSONObject?>, directoryFresh: MutableState<Boolean>,
    directoryAuthorization: MutableState<String>, detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>,
    surface: MessageCollectionSurface, channel: Int, committedRefresh: MutableState<CommittedRefresh?>, directory: MutableState<JSONObject?>,
    selected: MutableState<Set<Int>>, selectionAdjusted: MutableState<Boolean>, deleteTarget: MutableState<Pair<Int, Int>?>,
    failed: MutableState<Boolean>, failureMessage: MutableState<String>,
): suspend () -> Unit = {
    update(model, detail, directoryFresh, detailAuthorization, directoryAuthorization, detailConflict, surface, channel, editName,
        committedRefresh, directory, selected, selectionAdjusted, deleteTarget, failed, failureMessage, obj("name" to editName.value.trim()))
}

/**
 * The patch flips the locked flag of the thread captured when this action was built. For example,
 * locked = false sends {"locked": true}.
 */
internal fun lockDiscussionAction(
    thread: JSONObject, model: InoriModel, detail: MutableState<JSONObject?>, directoryFresh: MutableState<Boolean>,
    directoryAuthorization: MutableState<String>, detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>,
    surface: MessageCollectionSurface, channel: Int, editName: MutableState<String>, committedRefresh: MutableState<CommittedRefresh?>,
    directory: MutableState<JSONObject?>, selected: MutableState<Set<Int>>, selectionAdjusted: MutableState<Boolean>,
    deleteTarget: MutableState<Pair<Int, Int>?>, failed: MutableState<Boolean>, failureMessage: MutableState<String>,
): suspend () -> Unit = {
    update(model, detail, directoryFresh, detailAuthorization, directoryAuthorization, detailConflict, surface, channel, editName,
        committedRefresh, directory, selected, selectionAdjusted, deleteTarget, failed, failureMessage, obj("locked" to !thread.optBoolean("locked")))
}

/** Reloads the directory and reopens this discussion, keeping an unsaved name. */
internal fun refreshDiscussionAction(
    thread: JSONObject, model: InoriModel, detail: MutableState<JSONObject?>, directoryFresh: MutableState<Boolean>,
    directoryAuthorization: MutableState<String>, detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>,
    surface: MessageCollectionSurface, channel: Int, editName: MutableState<String>, committedRefresh: MutableState<CommittedRefresh?>,
    directory: MutableState<JSONObject?>, selected: MutableState<Set<Int>>, selectionAdjusted: MutableState<Boolean>,
    deleteTarget: MutableState<Pair<Int, Int>?>, failed: MutableState<Boolean>, failureMessage: MutableState<String>,
): suspend () -> Unit = {
    committedRefresh.value = CommittedRefresh(thread.id("channelId"), false, hasNameDraft(detail, editName))
    PrivateDiscussions.refreshDirectory(model, committedRefresh, surface, channel, directoryFresh, directoryAuthorization, directory,
        selected, selectionAdjusted, detail, detailAuthorization, detailConflict, editName, deleteTarget, failed, failureMessage)
}

/**
 * The account id taken at open and the close callback go to deletePrivateThread together with the
 * target pair.
 */
internal fun deleteDiscussionAction(
    target: Pair<Int, Int>, model: InoriModel, surface: MessageCollectionSurface, channel: Int, detail: MutableState<JSONObject?>,
    directoryFresh: MutableState<Boolean>, directoryAuthorization: MutableState<String>, detailAuthorization: MutableState<String>,
    detailConflict: MutableState<Boolean>, deleteTarget: MutableState<Pair<Int, Int>?>, accountAtOpen: Long, close: () -> Unit,
): suspend () -> Unit = {
    deletePrivateThread(target, model, surface, channel, detail, directoryFresh, directoryAuthorization, detailAuthorization,
        detailConflict, deleteTarget, accountAtOpen, close)
}

/**
 * Adds ([joined]) or removes a member of the open discussion at its loaded revision. Removing
 * yourself leaves it and reconciles the screen; otherwise the directory refreshes and reopens it.
 */
internal suspend fun privateDiscussionsMember(
    m: InoriModel, directoryFresh: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    directoryAuthorization: MutableState<String>, detailAuthorization: MutableState<String>, detailConflict: MutableState<Boolean>,
    accountAtOpen: Long, surface: MessageCollectionSurface, close: () -> Unit, channel: Int, editName: MutableState<String>,
    committedRefresh: MutableState<CommittedRefresh?>, directory: MutableState<JSONObject?>, selected: MutableState<Set<Int>>,
    selectionAdjusted: MutableState<Boolean>, deleteTarget: MutableState<Pair<Int, Int>?>, failed: MutableState<Boolean>,
    failureMessage: MutableState<String>, userId: Int, joined: Boolean,
) {
    // The call does nothing when the screen or channel is no longer current, or when the loaded
    // detail is stale for the current authorizations.
    if (!current(surface, m, channel) || detailStale(m, detail, directoryFresh, detailAuthorization, directoryAuthorization, detailConflict)) return
    // Without an open thread there is no channel or revision to act on.
    val thread = detail.value?.optJSONObject("thread") ?: return
    val channelId = thread.id("channelId")
    // This value from the loaded detail is used only when the server's result carries no
    // retainsAccess.
    val retains = detail.value?.optBoolean("retainsAccessAfterLeave") == true
    // expectedRevision is the revision of the loaded thread, which ties the change to what the
    // screen showed. Nothing here catches a failure of the call, so it reaches the caller.
    val result = jo(m.rpc.mutate("threads.changePrivateMember",
        obj("channelId" to channelId, "userId" to userId, "joined" to joined, "expectedRevision" to thread.optInt("revision"))))
    // Removing your own id means leaving. The last argument tells reconcileRemoval whether access
    // is lost. For example, if the result omits retainsAccess and the detail said true, access is
    // kept.
    if (userId == m.ownId && !joined) {
        reconcileRemoval(m, accountAtOpen, surface, close, channelId, !result.optBoolean("retainsAccess", retains), false)
        return
    }
    // The mutate call suspends, so the screen is checked again before its state is touched.
    if (!current(surface, m, channel)) return
    // The pending refresh names the channel to reopen and records whether an unsaved name draft
    // must survive the reload.
    committedRefresh.value = CommittedRefresh(channelId, false, hasNameDraft(detail, editName))
    PrivateDiscussions.refreshDirectory(m, committedRefresh, surface, channel, directoryFresh, directoryAuthorization, directory,
        selected, selectionAdjusted, detail, detailAuthorization, detailConflict, editName, deleteTarget, failed, failureMessage)
}

/** A member row's button: removes that member, or leaves for your own row. */
internal class PrivateDiscussionsActionLambda(
    private val peer: Int, private val model: InoriModel, private val directoryFresh: MutableState<Boolean>,
    private val detail: MutableState<JSONObject?>, private val directoryAuthorization: MutableState<String>,
    private val detailAuthorization: MutableState<String>, private val detailConflict: MutableState<Boolean>,
    private val accountAtOpen: Long, private val surface: MessageCollectionSurface, private val close: () -> Unit,
    private val channel: Int, private val editName: MutableState<String>, private val committedRefresh: MutableState<CommittedRefresh?>,
    private val directory: MutableState<JSONObject?>, private val selected: MutableState<Set<Int>>,
    private val selectionAdjusted: MutableState<Boolean>, private val deleteTarget: MutableState<Pair<Int, Int>?>,
    private val failed: MutableState<Boolean>, private val failureMessage: MutableState<String>,
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * perform receives the shared busy, failure and detail holders, and the block it runs calls
     * refreshMember for this row's peer.
     */
    override fun invoke() = perform(scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail) {
        refreshMember(peer, model, directoryFresh, detail, directoryAuthorization, detailAuthorization, detailConflict, accountAtOpen,
            surface, close, channel, editName, committedRefresh, directory, selected, selectionAdjusted, deleteTarget, failed, failureMessage)
    }
}

/** A candidate row's button: adds that user to the open discussion. */
internal class DiscussionItemClick(
    private val id: Int, private val model: InoriModel, private val directoryFresh: MutableState<Boolean>,
    private val directory: MutableState<JSONObject?>, private val directoryAuthorization: MutableState<String>,
    private val detailAuthorization: MutableState<String>, private val detailConflict: MutableState<Boolean>,
    private val accountAtOpen: Long, private val surface: MessageCollectionSurface, private val close: () -> Unit,
    private val channel: Int, private val editName: MutableState<String>, private val committedRefresh: MutableState<CommittedRefresh?>,
    private val detail: MutableState<JSONObject?>, private val selected: MutableState<Set<Int>>,
    private val selectionAdjusted: MutableState<Boolean>, private val deleteTarget: MutableState<Pair<Int, Int>?>,
    private val failed: MutableState<Boolean>, private val failureMessage: MutableState<String>,
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * This adds the row's user: joined = true goes through privateDiscussionsMember with the open
     * discussion's loaded revision.
     */
    override fun invoke() = perform(scope, busy, surface, model, channel, failed, detailConflict, directoryFresh, failureMessage, directory, detail) {
        privateDiscussionsMember(model, directoryFresh, detail, directoryAuthorization, detailAuthorization, detailConflict, accountAtOpen,
            surface, close, channel, editName, committedRefresh, directory, selected, selectionAdjusted, deleteTarget, failed, failureMessage, id, true)
    }
}

/**
 * The label reads "Leave" on your own row and "Remove" on any other member's row.
 */
internal class PrivateDiscussionsLabelLambda(private val peer: Int, private val model: InoriModel) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(row: RowScope) {
        Text(if (peer == model.ownId) model.t("退出讨论", "Leave") else model.t("移除", "Remove"))
    }
}

/**
 * This is the Add button's label for a candidate row, built as a RowScope lambda so it can be
 * passed straight into a button's content slot.
 */
internal fun DiscussionItemLabel(model: InoriModel): @Composable RowScope.() -> Unit = { Text(model.t("添加", "Add")) }

@Composable
internal fun PrivateDiscussionsNameLabel(model: InoriModel) = Text(model.t("讨论串名", "Discussion name"))

@Composable
internal fun PrivateDiscussionsRenameLabel(model: InoriModel) = Text(model.t("重命名", "Rename"))

@Composable
internal fun PrivateDiscussionsCancelLabel(model: InoriModel) = Text(model.t("取消", "Cancel"))
