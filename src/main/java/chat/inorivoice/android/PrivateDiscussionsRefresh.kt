package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Runs the screen's directory refresh step with the captured state. */
suspend fun <R> privateDiscussionsRefresh(
    refreshDirectory: suspend (
        InoriModel,
        MutableState<R>,
        MessageCollectionSurface,
        Int,
        MutableState<Boolean>,
        MutableState<String>,
        MutableState<JSONObject?>,
        MutableState<Set<Int>>,
        MutableState<Boolean>,
        MutableState<JSONObject?>,
        MutableState<String>,
        MutableState<Boolean>,
        MutableState<String>,
        MutableState<Pair<Int, Int>?>,
        MutableState<Boolean>,
        MutableState<String?>,
    ) -> Unit,
    model: InoriModel,
    committedRefresh: MutableState<R>,
    surface: MessageCollectionSurface,
    channel: Int,
    directoryFresh: MutableState<Boolean>,
    directoryAuthorization: MutableState<String>,
    directory: MutableState<JSONObject?>,
    selected: MutableState<Set<Int>>,
    selectionAdjusted: MutableState<Boolean>,
    detail: MutableState<JSONObject?>,
    detailAuthorization: MutableState<String>,
    detailConflict: MutableState<Boolean>,
    editName: MutableState<String>,
    deleteTarget: MutableState<Pair<Int, Int>?>,
    failed: MutableState<Boolean>,
    failureMessage: MutableState<String?>
) = refreshDirectory(
    model,
    committedRefresh,
    surface,
    channel,
    directoryFresh,
    directoryAuthorization,
    directory,
    selected,
    selectionAdjusted,
    detail,
    detailAuthorization,
    detailConflict,
    editName,
    deleteTarget,
    failed,
    failureMessage,
)
