package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Runs the screen's load step with the state captured by the effect. */
suspend fun privateDiscussionsLoad(
    load: suspend (
        InoriModel,
        Int,
        MutableState<Boolean>,
        MessageCollectionSurface,
        MutableState<String>,
        MutableState<JSONObject?>,
        MutableState<Set<Int>>,
        MutableState<Boolean>,
        MutableState<JSONObject?>,
        MutableState<String>,
        MutableState<Boolean>,
        MutableState<String>,
    ) -> Unit,
    model: InoriModel,
    channel: Int,
    directoryFresh: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    directoryAuthorization: MutableState<String>,
    directory: MutableState<JSONObject?>,
    selected: MutableState<Set<Int>>,
    selectionAdjusted: MutableState<Boolean>,
    detail: MutableState<JSONObject?>,
    detailAuthorization: MutableState<String>,
    detailConflict: MutableState<Boolean>,
    editName: MutableState<String>
) = load(
    model,
    channel,
    directoryFresh,
    surface,
    directoryAuthorization,
    directory,
    selected,
    selectionAdjusted,
    detail,
    detailAuthorization,
    detailConflict,
    editName,
)
