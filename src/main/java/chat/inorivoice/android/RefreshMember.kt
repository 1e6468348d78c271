/*
 * Thin wrapper that forwards its id and every state holder to privateDiscussionsMember, with the
 * trailing flag fixed at false. It lets callers refresh one member without passing that flag.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun refreshMember(
    id: Int,
    m: InoriModel,
    directoryFreshState: MutableState<Boolean>,
    detailState: MutableState<JSONObject?>,
    directoryAuthorizationState: MutableState<String>,
    detailAuthorizationState: MutableState<String>,
    detailConflictState: MutableState<Boolean>,
    accountAtOpen: Long,
    surface: MessageCollectionSurface,
    close: () -> Unit,
    channel: Int,
    editNameState: MutableState<String>,
    committedRefreshState: MutableState<CommittedRefresh?>,
    directoryState: MutableState<JSONObject?>,
    selectedState: MutableState<Set<Int>>,
    selectionAdjustedState: MutableState<Boolean>,
    deleteTargetState: MutableState<Pair<Int, Int>?>,
    failedState: MutableState<Boolean>,
    failureMessageState: MutableState<String>,
) {
    // Arguments are positional and follow this function's parameter order, except that id moves to
    // the end. Several neighbors share types, such as the two MutableState<String> authorization
    // holders, so the compiler would not catch a swap. Any reordering must be made in both
    // signatures together.
    privateDiscussionsMember(
        m,
        directoryFreshState,
        detailState,
        directoryAuthorizationState,
        detailAuthorizationState,
        detailConflictState,
        accountAtOpen,
        surface,
        close,
        channel,
        editNameState,
        committedRefreshState,
        directoryState,
        selectedState,
        selectionAdjustedState,
        deleteTargetState,
        failedState,
        failureMessageState,
        id,
        false,
    )
}
