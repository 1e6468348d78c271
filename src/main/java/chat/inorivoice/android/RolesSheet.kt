/*
 * The roles sheet: loads the community's roles ("communities.roles.list": roles, assignments, own
 * position and permissions, the supported permissions and whether the user may manage roles),
 * lists them in RoleOrderList (drag or move up and down), creates and edits roles in RoleEditor
 * (name, colour, level, permissions, members) and sets a role's level in the rank editor. Loads
 * are stamped with a generation, so only the newest applies, and one that lands during an order
 * save is read again afterwards.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All four must hold: the lifetime is current, navigation has not moved since the sheet opened,
 * management is not retired, and loaded data says canManage. Before any load, data is null, so the
 * answer is false.
 */
internal fun rolesSheetCanManage(m: InoriModel, lifetime: ManagementEdit, navigation: Long, managementRetired: MutableState<Boolean>, data: State<JSONObject?>): Boolean =
    lifetime.current() && navigation == m.navigationRevision && !managementRetired.value && data.value?.optBoolean("canManage") == true

/**
 * A load may apply only if it is still the newest request, the order revision is unchanged since
 * it began, and both the lifetime and navigation are still current.
 */
internal fun rolesSheetRefreshActive(request: Int, revision: Int, orderState: RoleOrderState, lifetime: ManagementEdit, navigation: Long, m: InoriModel, loadGeneration: MutableIntState): Boolean =
    request == loadGeneration.intValue && revision == orderState.revision && lifetime.current() && navigation == m.navigationRevision

internal fun rolesSheetRefresh(
    orderState: RoleOrderState, scope: CoroutineScope, lifetime: ManagementEdit, navigation: Long, m: InoriModel, loading: MutableState<Boolean>,
    loadGeneration: MutableIntState, pendingOrderRead: MutableState<Boolean>, error: MutableState<String>, reviewRefreshedOrder: MutableState<Boolean>,
    data: MutableState<JSONObject?>, loaded: MutableState<Boolean>,
) {
    // Once the lifetime has ended, no load starts and no state is touched.
    if (!lifetime.current()) return
    // A save in progress keeps its preview; the read happens once it ends.
    if (orderState.saving) { pendingOrderRead.value = true; return }
    // Each call claims the next generation; for example, with generation 2 the request is 3. Any
    // request still in flight then fails the generation test.
    val request = ++loadGeneration.intValue
    // The order revision is captured now, so an order change while the read is in flight makes its
    // result stale.
    val active = RolesSheetRefreshActiveCheck(request, orderState.revision, orderState, lifetime, navigation, m, loadGeneration)
    loading.value = true; error.value = ""
    scope.launch {
        try {
            val body = jo(m.rpc.query("communities.roles.list", obj("communityId" to lifetime.community)))
            // A stale result is dropped without touching data or error; loading is handled in
            // finally.
            if (!active()) return@launch
            // The notice appears only after the first load, and only when the server's role id
            // order differs from the local rows; for example, local [5, 3] against server [3, 5].
            // It is computed before replaceConfirmed replaces those rows.
            reviewRefreshedOrder.value = loaded.value && rows(body, "roles").map(::id) != orderState.rows.map(::id)
            data.value = body
            orderState.replaceConfirmed(body)
            loaded.value = true
            // A successful read satisfies any read that was deferred during a save.
            pendingOrderRead.value = false
        } catch (e: CancellationException) {
            // Coroutine cancellation is this same exception type, so a cancelled load is rethrown
            // rather than shown as an error.
            throw e
        } catch (e: Exception) {
            // Only a still-active request shows its error text.
            if (active()) error.value = failureText(m, e)
        } finally {
            // Only the newest request clears loading, so an older one ending late does not hide
            // the bar of a newer one.
            if (request == loadGeneration.intValue) loading.value = false
        }
    }
}

/**
 * An edit counts as current only if the edit itself, navigation and the caller's own check all
 * still hold.
 */
internal fun isEditCurrent(edit: ManagementEdit, navigation: Long, model: InoriModel, isCurrent: () -> Boolean) =
    edit.current() && navigation == model.navigationRevision && isCurrent()

internal fun roleRankEditorCurrent(edit: ManagementEdit, navigation: Long, model: InoriModel, isCurrent: () -> Boolean) = isEditCurrent(edit, navigation, model, isCurrent)

/** Only manageable, non-default roles below the user's own level may be re-ranked. */
internal fun roleRankEditorAllowed(canManage: () -> Boolean, data: JSONObject, role: JSONObject) =
    canManage() && !role.optBoolean("isDefault") && role.optInt("position") < data.optInt("ownPosition")

@Composable
internal fun RoleRankEditorLabel(model: InoriModel) = Text(model.t("等级", "Level"))

/** Saves the typed level, which must lie between 1 and just below the user's own level. */
internal class RoleRankEditorSaveAction(
    private val canManage: () -> Boolean, private val edit: ManagementEdit, private val data: JSONObject, private val role: JSONObject,
    private val model: InoriModel, private val saved: () -> Unit, private val navigation: Long, private val isCurrent: () -> Boolean,
    private val text: MutableState<String>, private val invalid: MutableState<Boolean>,
) : suspend () -> Unit {
    // The check runs before anything is sent, and an out-of-range level never reaches commit.
    override suspend fun invoke() {
        // Text that is not a number becomes 0, which the range check then rejects.
        val level = text.value.toIntOrNull() ?: 0
        // With ownPosition 5, levels 1 to 4 pass, while 5, 0 or "abc" set invalid. Nothing here
        // clears invalid after a valid entry.
        if (level < 1 || level >= data.optInt("ownPosition")) { invalid.value = true; return }
        edit.commit("rank:$level") {
            // Permission is checked again inside the commit block, so management lost in the
            // meantime sends nothing.
            if (canManage()) model.rpc.mutate("community.role.save", obj("communityId" to edit.community, "roleId" to id(role), "position" to level))
        }
        // saved, which closes the editor and reloads, runs only if the editor is still current
        // after commit returns.
        if (roleRankEditorCurrent(edit, navigation, model, isCurrent)) saved()
    }
}

@Composable
fun RolesSheet(m: InoriModel, close: () -> Unit) {
    // The revision is read on each composition. Because it is part of the lifetime key, a
    // navigation change gives a new lifetime, and every state below remembered on lifetime starts
    // over.
    val navigation = m.navigationRevision
    val lifetime = rememberManagementEdit(m, navigation to "roles")
    val scope = rememberCoroutineScope()
    val data = remember(lifetime) { mutableStateOf<JSONObject?>(null) }
    val managementRetired = remember(lifetime) { mutableStateOf(false) }
    val loading = remember(lifetime) { mutableStateOf(false) }
    val loadGeneration = remember(lifetime) { mutableIntStateOf(0) }
    val pendingOrderRead = remember(lifetime) { mutableStateOf(false) }
    val error = remember(lifetime) { mutableStateOf("") }
    val reviewRefreshedOrder = remember(lifetime) { mutableStateOf(false) }
    val loaded = remember(lifetime) { mutableStateOf(false) }
    val orderState = remember(lifetime) { RoleOrderState(lifetime.community) }
    val editor = remember(lifetime) { ManagementEditorHost() }
    val rank = remember(lifetime) { mutableStateOf<JSONObject?>(null) }
    // canManage is called as a function at each use below rather than read once here.
    val canManage = RolesSheetCanManage(m, lifetime, navigation, managementRetired, data)
    val refresh = { rolesSheetRefresh(orderState, scope, lifetime, navigation, m, loading, loadGeneration, pendingOrderRead, error, reviewRefreshedOrder, data, loaded) }
    // Each new lifetime starts with one load.
    LaunchedEffect(lifetime) { refresh() }
    // The effect runs again whenever saving flips. When a save ends with a read deferred during
    // it, the read happens now.
    LaunchedEffect(orderState.saving) { if (!orderState.saving && pendingOrderRead.value) refresh() }
    FixedSurfaceDialog({ lifetime.dismiss(close) }) {
        Column(Modifier.fillMaxWidth().heightIn(max = 650.dp).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(m.t("身份组", "Roles"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton({ lifetime.dismiss(close) }) { RolesSheetCloseIcon(m) }
            }
            if (loading.value) BusyBar(Modifier.fillMaxWidth())
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            if (reviewRefreshedOrder.value) Text(m.t("身份组顺序已在别处更改。", "The role order changed elsewhere."), style = MaterialTheme.typography.bodySmall)
            // The buttons are rebuilt on each composition with the current canManage() answer.
            val buttons = RolesSheetFlowRowContent(canManage(), orderState, lifetime, navigation, m, managementRetired, data, editor, loading, loadGeneration,
                pendingOrderRead, error, reviewRefreshedOrder, scope, loaded)
            FlowRow { buttons(this) }
            // The list appears only after a load has succeeded. A saved order's response replaces
            // data and refreshes the community structure.
            if (loaded.value) RoleOrderList(
                m, orderState, onEdit = { if (canManage()) editor.open(it) }, onRank = { rank.value = it },
                onSaved = { data.value = it; m.run { m.refreshStructure() } }, enabled = canManage(), isCurrent = { lifetime.current() },
            )
        }
    }
    // The editor generation seen in this composition is captured and handed to both close paths.
    val opened = editor.generation
    // The editor needs both a target and loaded data. Saving closes it and reloads the roles;
    // closing only closes it.
    editor.target?.let { role -> data.value?.let { RoleEditorHost(m, role, it, canManage, navigation, { editor.close(opened) }) { editor.close(opened); refresh() } } }
    // Cancelling clears the rank target, while saving also reloads, so the list shows the new
    // level.
    rank.value?.let { role -> data.value?.let { RoleRankEditor(m, role, it, canManage, navigation, { rank.value = null }) { rank.value = null; refresh() } } }
}

/** Holds the edited values of one role (an empty object creates a role) for RoleEditor. */
@Composable
private fun RoleEditorHost(m: InoriModel, role: JSONObject, data: JSONObject, canManage: () -> Boolean, navigation: Long, close: () -> Unit, saved: () -> Unit) {
    // The edit is keyed by role id, so opening another role starts new drafts. A new role has id
    // 0.
    val edit = rememberManagementEdit(m, "role:${id(role)}")
    val name = remember(edit) { mutableStateOf(s(role, "name")) }
    // A role without a colour starts at "#99AAB5", the last palette swatch.
    val color = remember(edit) { mutableStateOf(s(role, "color", "#99AAB5")) }
    // A new role (id 0) always starts at "1". An existing role shows its position, or 1 when
    // position is missing.
    val position = remember(edit) { mutableStateOf(role.optInt("position", 1).takeIf { id(role) != 0 }?.toString() ?: "1") }
    val hoist = remember(edit) { mutableStateOf(role.optBoolean("hoist")) }
    val mentionable = remember(edit) { mutableStateOf(role.optBoolean("mentionable")) }
    // The permissions are copied into snapshot lists, so the editor's changes do not touch the
    // loaded role object.
    val permissions = remember(edit) { mutableStateListOf(*strings(role.optJSONArray("permissions")).toTypedArray()) }
    val channels = remember(edit) { mutableStateListOf(*strings(role.optJSONArray("channelPermissions")).toTypedArray()) }
    val deleted = remember(edit) { mutableStateOf(false) }
    val members = remember(edit) { mutableStateOf<JSONObject?>(null) }
    val assignments = remember(edit) { mutableStateMapOf<Int, Boolean>() }
    m.onCloseSheet(close)
    // A new role is always editable for a manager. An existing role is editable only when it lies
    // below the user's own level, so with ownPosition 5 a role at position 5 is read-only.
    val editable = canManage() && (id(role) == 0 || role.optInt("position") < data.optInt("ownPosition"))
    RoleEditor(m, canManage, name, editable, color, position, hoist, mentionable, permissions, channels, data, edit, navigation, { true }, deleted, role, saved, members, assignments)
}

@Composable
private fun RoleRankEditor(m: InoriModel, role: JSONObject, data: JSONObject, canManage: () -> Boolean, navigation: Long, close: () -> Unit, saved: () -> Unit) {
    // Keyed by role id, the typed level starts over for each role opened.
    val edit = rememberManagementEdit(m, "rank:${id(role)}")
    val text = remember(edit) { mutableStateOf(role.optInt("position").toString()) }
    val invalid = remember(edit) { mutableStateOf(false) }
    // Dismissal goes through the rank edit's dismiss, and it is passed { true } as its own
    // currency check.
    FixedSurfaceDialog({ edit.dismiss(close) }) { RoleRankEditorContent(m, role, edit, canManage, data, text, invalid, navigation, { true }, saved, close) }
}
