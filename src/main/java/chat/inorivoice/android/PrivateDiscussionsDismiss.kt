package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Binds the screen's dismiss step to the captured state as a click handler. */
fun <R> privateDiscussionsDismiss(
    dismiss: (
        MessageCollectionSurface,
        () -> Unit,
        InoriModel,
        Int,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MutableState<R>,
        MutableState<JSONObject?>,
        MutableState<String>,
        MutableState<String>,
        MutableState<Set<Int>>,
    ) -> Unit,
    surface: MessageCollectionSurface,
    close: () -> Unit,
    model: InoriModel,
    channel: Int,
    busy: MutableState<Boolean>,
    confirmDiscard: MutableState<Boolean>,
    committedRefresh: MutableState<R>,
    detail: MutableState<JSONObject?>,
    editName: MutableState<String>,
    name: MutableState<String>,
    selected: MutableState<Set<Int>>
): () -> Unit = {
    dismiss(
        surface,
        close,
        model,
        channel,
        busy,
        confirmDiscard,
        committedRefresh,
        detail,
        editName,
        name,
        selected,
    )
}
