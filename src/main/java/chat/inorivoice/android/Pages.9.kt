/*
 * Shows a dialog where the user searches discoverable communities and joins one. Each edit or
 * retry bumps a revision counter, which restarts a debounced effect that calls
 * "communities.discover" and stores the filtered rows. Each row's button runs a "communities.join"
 * mutation, then browses to the returned community and closes the dialog. All local state is
 * remembered against m.accountGeneration, so a change of account resets it. The alive flag,
 * together with the generation check, makes coroutines that finish after the dialog closes leave
 * state untouched.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DirectorySheet(m: InoriModel, close: () -> Unit) {
    // The generation is read once per composition, and every remember below is keyed on it, so the
    // state is rebuilt when it changes.
    val account = m.accountGeneration
    var query by remember(account) { mutableStateOf("") }
    var found by remember(account) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Revision is both an effect key and a stamp: a search result is applied only if revision
    // still equals the value captured when that search started.
    var revision by remember(account) { mutableIntStateOf(0) }
    var loading by remember(account) { mutableStateOf(true) }
    // Holds the id of the row whose join is in flight, or null; while it is non-null, the search
    // field and the retry button are disabled.
    var joining by remember(account) { mutableStateOf<Int?>(null) }
    var error by remember(account) { mutableStateOf("") }
    var searchFailed by remember(account) { mutableStateOf(false) }
    // Set to false on dispose or on dismiss, so coroutines still running afterwards skip their
    // state writes.
    var alive by remember(account) { mutableStateOf(true) }
    // Ids with a join request under way; the click handler checks this before sending, so a second
    // tap on the same row sends nothing.
    val accepted = remember(account) { mutableStateListOf<Int>() }
    val scope = rememberCoroutineScope()
    DisposableEffect(account) { onDispose { alive = false } }
    // Results only apply while the sheet is open for the same account.
    fun current() = alive && m.accountGeneration == account
    fun dismiss() {
        alive = false
        close()
    }
    // Any change to the query or revision cancels the running search and starts a new one.
    LaunchedEffect(account, query, revision) {
        val captured = revision
        loading = true
        error = ""
        searchFailed = false
        try {
            // Works as a debounce because edits restart the effect: typing "a" then "ab" within
            // 350 ms sends only the "ab" query.
            delay(350)
            val payload = m.rpc.query(
                "communities.discover",
                obj("query" to query, "limit" to 20),
            )
            val rows = rows(jo(payload), "items")
            if (current() && revision == captured) {
                // Only discoverable entries with a valid id, without duplicates.
                found = rows.filter { id(it) > 0 && it.opt("isDiscoverable") == true }.distinctBy { id(it) }
            }
        } catch (error: CancellationException) {
            // Rethrown so that a restart of the effect is not shown as a search failure.
            throw error
        } catch (e: Exception) {
            if (current() && revision == captured) {
                error = failureText(m, e)
                searchFailed = true
            }
        } finally {
            // Only the run matching the current revision clears loading, so a cancelled older run
            // cannot hide the bar of the newer one.
            if (current() && revision == captured) loading = false
        }
    }
    FixedSurfaceDialog(::dismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .imePadding()
                .padding(16.dp),
        ) {
            Text(m.t("探索服务器", "Discover servers"), style = MaterialTheme.typography.titleLarge)
            // On each keystroke, the old results are cleared and loading is set at once, so stale
            // rows are not shown during the 350 ms wait.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    revision++
                    found = emptyList()
                    loading = true
                },
                enabled = joining == null,
                singleLine = true,
                label = { Text(m.t("搜索公开服务器", "Search public servers")) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            )
            // The busy bar also shows while a join runs, even after the search has finished.
            if (loading || joining != null) {
                BusyBar(Modifier.fillMaxWidth())
            }
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            // Retry bumps the revision with an unchanged query, which is enough to restart the
            // effect.
            if (searchFailed) TextButton(
                onClick = {
                    revision++
                    loading = true
                },
                enabled = joining == null,
            ) { Text(m.t("重试搜索", "Retry search")) }
            LazyColumn(Modifier.weight(1f, fill = false).heightIn(max = 500.dp)) {
                // The empty message appears only after a search has finished without error and no
                // rows survived the filter.
                if (!loading && error.isEmpty() && found.isEmpty()) {
                    item { Text(m.t("没有公开服务器。", "No public servers found.")) }
                }
                items(found, key = { id(it) }) { entry ->
                    val value = id(entry)
                    // A row counts as busy while its join is in flight or its id is still in
                    // accepted.
                    val busy = joining == value || value in accepted
                    ListItem(
                        headlineContent = {
                            Text(entry.opt("name").str(m.t("公共服务器", "Public server")))
                        },
                        supportingContent = {
                            Column {
                                entry.opt("description").takeIf { it is String && it.isNotBlank() }?.let { Text(it as String) }
                                Text(
                                    m.t(
                                        "${entry.optInt("memberCount")} 位用户 · ${entry.optInt("publicChannelCount")} 个公开频道 · 注册权限：${entry.opt("joinRequestPermission").str()}",
                                        "${entry.optInt("memberCount")} members · ${entry.optInt("publicChannelCount")} public channels · joining: ${entry.opt("joinRequestPermission").str()}",
                                    ),
                                )
                            }
                        },
                        trailingContent = {
                            Button(
                                enabled = !busy && entry.opt("joinRequestPermission") != "none",
                                onClick = {
                                    scope.launch {
                                        // Rows without a positive id, or with a join already
                                        // running, are ignored.
                                        if (value > 0 && value !in accepted) {
                                            val item = entry.opt("discoveryToken").str()
                                            // With a blank token, the handler returns before any
                                            // state is touched, so the button stays usable.
                                            if (item.isBlank()) return@launch
                                            accepted += value
                                            joining = value
                                            error = ""
                                            try {
                                                // The request id is built from the row id, for
                                                // example "join-42" for id 42; a missing communityId
                                                // gives 0.
                                                val cid = jo(
                                                    m.rpc.mutate(
                                                        "communities.join",
                                                        obj("discoveryToken" to item, "requestId" to "join-$value"),
                                                    ),
                                                ).optInt("communityId")
                                                // If the generation changed or the id is not
                                                // positive, the dialog stays open and only the
                                                // finally block runs.
                                                if (current() && cid > 0) {
                                                    m.browse(cid, revision = true)
                                                    dismiss()
                                                }
                                            } catch (error: CancellationException) {
                                                throw error
                                            } catch (e: Exception) {
                                                // Errors from a stale dialog or account are dropped
                                                // rather than shown.
                                                if (current()) error = failureText(m, e)
                                            } finally {
                                                // The id is removed from accepted unconditionally,
                                                // so the button enables again after a failure, while
                                                // joining is reset only when still current.
                                                accepted.remove(value)
                                                if (current()) joining = null
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.accessibilityReference(
                                    if (busy) ReferenceKind.BUSY else ReferenceKind.BUTTON,
                                ),
                            ) {
                                // The first matching case wins: busy rows read "Joining" whatever
                                // their permission; "none" reads "Closed" (with the button
                                // disabled); "approval" reads "Request"; any other value reads
                                // "Join".
                                Text(
                                    when {
                                        busy -> m.t("连接中", "Joining")
                                        entry.opt("joinRequestPermission") == "none" -> m.t("不接受", "Closed")
                                        entry.opt("joinRequestPermission") == "approval" -> m.t("申请加入", "Request")
                                        else -> m.t("加入", "Join")
                                    },
                                )
                            }
                        },
                    )
                }
            }
            // Closing through this button also sets alive to false, so a pending search or join
            // result is discarded.
            TextButton(onClick = ::dismiss, modifier = Modifier.align(Alignment.End)) { Text(m.t("关闭", "Close")) }
        }
    }
}

/** The value as text; null and JSON null give [default]. */
private fun Any?.str(default: String = ""): String = if (this == null || this == JSONObject.NULL) default else toString()

private enum class ReferenceKind { BUSY, BUTTON }

/** Marks a control as a button, and a busy one as such, for accessibility services. */
private fun Modifier.accessibilityReference(kind: ReferenceKind): Modifier = semantics {
    role = Role.Button
    if (kind == ReferenceKind.BUSY) stateDescription = "busy"
}
