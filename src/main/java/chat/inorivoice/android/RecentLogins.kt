/*
 * Shows a dialog with one user's login history, fetched page by page over the model's RPC and
 * listed with a per-row reveal toggle. All fetching goes through recentLoginsDialogLoad. A
 * launched effect runs the first load when the surface or permission changes, and the load-more
 * and retry buttons call it again from the remembered coroutine scope. A revision counter is
 * bumped by every load, by the effect and by dismissal, so a reply writes state only if it is
 * still the newest request and the dialog is still current. All state is remembered per surface,
 * so a new surface starts empty.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun RecentLoginsDialog(m: InoriModel, user: JSONObject, stillCurrent: () -> Boolean, close: () -> Unit) {
    val surface = rememberMessageCollectionSurface(m, id(user))
    val scope = rememberCoroutineScope()
    val rowsStateHolder = remember(surface) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var rowsState by rowsStateHolder
    // Holds the ids of the rows shown in full, and a fresh load clears it.
    val revealedHolder = remember(surface) { mutableStateOf<Set<Int>>(emptySet()) }
    var revealed by revealedHolder
    val requestRevisionHolder = remember(surface) { mutableStateOf(0L) }
    var requestRevision by requestRevisionHolder
    val busyHolder = remember(surface) { mutableStateOf(false) }
    var busy by busyHolder
    val failedHolder = remember(surface) { mutableStateOf(false) }
    var failed by failedHolder
    val deniedHolder = remember(surface) { mutableStateOf(false) }
    var denied by deniedHolder
    val loadedHolder = remember(surface) { mutableStateOf(false) }
    var loaded by loadedHolder
    // Cursor sent as "before" on appended pages; null hides the load-more button.
    val nextHolder = remember(surface) { mutableStateOf<Int?>(null) }
    var next by nextHolder
    val permitted = m.canViewLoginHistory()

    suspend fun load(append: Boolean) = recentLoginsDialogLoad(
        user, m, busyHolder, surface, stillCurrent, requestRevisionHolder, failedHolder, deniedHolder, loadedHolder,
        rowsStateHolder, revealedHolder, nextHolder, reset = !append,
    )

    fun dismiss() = recentLoginsDialogDismiss(surface, close, requestRevisionHolder)

    LaunchedEffect(surface, permitted) {
        // The bump and reset keep an older load from writing state or blocking the new one through
        // the busy guard.
        requestRevision += 1
        busy = false
        if (permitted) load(false)
        else {
            rowsState = emptyList()
            revealed = emptySet()
            next = null
            denied = true
        }
    }
    FixedSurfaceDialog(::dismiss) {
        Column(Modifier.fillMaxWidth().heightIn(max = 650.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        m.t("登录历史", "Login history"),
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        s(user, "name"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = ::dismiss) {
                    Icon(InoriIcons.close, m.t("关闭", "Close"))
                }
            }
            HorizontalDivider()
            if (busy) BusyBar(Modifier.fillMaxWidth())
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f, fill = false),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only one status item shows, with denied taking priority over failed and failed
                // over empty.
                if (!permitted || denied) item { NoPermissionText(m)(this) }
                else if (failed) item { LoadFailedText(m)(this) }
                else if (loaded && rowsState.isEmpty()) item { NoRecordsText(m)(this) }
                if (permitted && !denied) items(rowsState, key = ::id) { row ->
                    RecentLoginsItem(rowsState, rowsState.indexOf(row), m, surface, stillCurrent, revealedHolder, rowsStateHolder)
                }
                if (permitted && !denied && next != null) item {
                    Button(
                        onClick = {
                            scope.launch {
                                load(true)
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth()
                    ) { loadMoreLabel(m) }
                }
            }
            HorizontalDivider()
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Retry starts a fresh first page and discards any pages already appended.
                TextButton(
                    onClick = { scope.launch { load(false) } },
                    enabled = permitted && !busy
                ) { retryLabel(m) }
                TextButton(onClick = ::dismiss) {
                    Text(m.t("关闭", "Close"))
                }
            }
        }
    }
}

/**
 * Loads a page of the user's login history into the dialog's states: with reset the first page,
 * else the page before the last one shown. One load runs at a time, and only the newest request's
 * reply is applied while the dialog is current and allowed.
 */
internal suspend fun recentLoginsDialogLoad(
    user: JSONObject, m: InoriModel, busy: MutableState<Boolean>, surface: MessageCollectionSurface?, stillCurrent: () -> Boolean,
    requestRevision: MutableState<Long>, failed: MutableState<Boolean>, denied: MutableState<Boolean>, loaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>, revealed: MutableState<Set<Int>>, next: MutableState<Int?>, reset: Boolean = false,
) {
    val append = !reset
    fun isCurrent() = surface?.current() == true && stillCurrent()
    fun isAllowed() = recentLoginsDialogAllowed(m, surface, stillCurrent)
    // Only one load runs at a time: a call made while busy returns without changing any state.
    if (busy.value || !isAllowed()) return
    requestRevision.value += 1
    val localRevision = requestRevision.value
    busy.value = true
    failed.value = false
    denied.value = false
    loaded.value = false
    // A fresh load clears the old rows, reveals and cursor before querying, while an append
    // keeps them.
    if (!append) {
        rows.value = emptyList()
        revealed.value = emptySet()
        next.value = null
    }
    try {
        val payload = obj("userId" to id(user))
        if (append) next.value?.let { payload.put("before", it) }
        val page = try {
            jo(m.rpc.query("users.getLoginHistory", payload))
        } catch (error: RpcFailure) {
            // On NOT_FOUND for a first page, fall back to users.getInfo and rebuild the page from it.
            if (append || error.code != "NOT_FOUND" || !isAllowed()) throw error
            // The rebuilt page takes userId from the returned user object, or 0 if it is
            // absent. If there is no logins array, the original NOT_FOUND is thrown again.
            val info = jo(m.rpc.query("users.getInfo", payload))
            val responseUser = info.optJSONObject("user")?.let(::id) ?: 0
            val logins = info.optJSONArray("logins") ?: throw error
            obj("userId" to responseUser, "logins" to logins)
        }
        // Results from a load overtaken by dismissal, the effect or a newer load are dropped
        // here.
        if (isAllowed() && localRevision == requestRevision.value) {
            // A failed check throws IllegalStateException, which the general catch below
            // records as a failure. For example, a fallback page whose userId is 0 never
            // matches the user.
            check(
                id(page, "userId") == id(user) &&
                    page.optJSONArray("logins") != null
            )
            val nextBefore = id(page, "next")
            // Only a positive cursor is kept.
            next.value = if (nextBefore > 0) nextBefore else null
            // distinctBy keeps the first copy of each id, so overlapping pages add no
            // duplicates, and the LazyColumn, which keys rows by id, never sees the same key
            // twice.
            rows.value = (rows.value + page.rows("logins"))
                .distinctBy(::id)
            loaded.value = true
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that leaving composition is not shown as a failed load.
        throw error
    } catch (error: Exception) {
        if (isCurrent() && localRevision == requestRevision.value) {
            failed.value = true
            // These codes show the access-denied item instead of the error item and clear
            // everything already loaded.
            denied.value = error is RpcFailure &&
                error.code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND")
            if (denied.value) {
                rows.value = emptyList()
                revealed.value = emptySet()
                next.value = null
            }
        }
    } finally {
        // A superseded load leaves busy alone, because whatever bumped the revision now owns
        // it; the effect clears it itself.
        if (isCurrent() && localRevision == requestRevision.value) {
            busy.value = false
        }
    }
}

internal fun recentLoginsDialogAllowed(m: InoriModel, surface: MessageCollectionSurface?, stillCurrent: () -> Boolean) =
    surface?.current() == true && stillCurrent() && m.canViewLoginHistory()

internal fun recentLoginsDialogDismiss(surface: MessageCollectionSurface?, close: () -> Unit, requestRevision: MutableState<Long>) {
    // Bumping first makes any load still in flight discard its result.
    requestRevision.value += 1
    surface?.dismiss(close)
}

@Composable
internal fun RowScope.retryLabel(m: InoriModel) = Text(m.t("重试", "Retry"))
