package chat.inorivoice.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// 重新加载最近登录记录。
internal suspend fun reloadRecentLogins(
    user: JSONObject,
    model: InoriModel,
    busy: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    requestRevision: MutableState<Long>,
    failed: MutableState<Boolean>,
    denied: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    revealed: MutableState<Set<Int>>,
    next: MutableState<Int?>,
) =
    recentLoginsDialogLoad(user, model, busy, surface, stillCurrent, requestRevision, failed, denied, loaded, rows, revealed, next)
