/*
 * Shows a dialog that loads one category's permission template over RPC, lets the user set the
 * category's private flag and allow or deny overrides for each target, and saves them. Loading
 * runs in a LaunchedEffect keyed on the surface and a retry counter. It fills a state map from
 * target to overrides, and the permission rows read and edit that map. Every stage checks
 * currentCategory again, so work stops once the surface or caller is stale or the category has
 * left the edit's community. Saving turns the map into a payload and hands it to edit.perform.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun CategoryPermissionsEditor(
    model: InoriModel,
    category: JSONObject,
    stillCurrent: () -> Boolean,
    close: () -> Unit,
) {
    val categoryId = category.id()
    // The surface and the edit share one key built from the category id, and every piece of state
    // below is remembered against the surface, so a new surface starts from empty state.
    val surface = rememberMessageCollectionSurface(model, "category-permissions:$categoryId")
    val edit = rememberManagementEdit(model, "category-permissions:$categoryId")
    var data by remember(surface) { mutableStateOf<JSONObject?>(null) }
    var loading by remember(surface) { mutableStateOf(true) }
    var loadError by remember(surface) { mutableStateOf("") }
    // The retry button increments this, which restarts the loading effect.
    var loadRevision by remember(surface) { mutableIntStateOf(0) }
    // The @everyone target with id 0. Its overrides sit in the same map as the other targets but
    // are sent apart from them, under "everyone".
    val everyone = CategoryPermissionTarget("everyone", 0)
    var selectedTarget by remember(surface) { mutableStateOf(everyone) }
    var isPrivate by remember(surface) { mutableStateOf(false) }
    // Maps each target to its overrides, keyed by permission name, where true is allow and false
    // is deny. A permission with no entry has no override.
    val targetOverrides = remember(surface) {
        mutableStateMapOf<CategoryPermissionTarget, Map<String, Boolean>>()
    }

    LaunchedEffect(surface, loadRevision) {
        // Checked before the query so that a stale dialog sends no request.
        if (!currentCategory(surface, stillCurrent, model, categoryId, edit)) return@LaunchedEffect
        loading = true
        loadError = ""
        try {
            val response = jo(
                model.rpc.query(
                    "categories.getPermissions",
                    obj("categoryId" to categoryId),
                )
            )
            // Checked again because the query suspends, and the dialog may be dismissed or the
            // category removed while it waits.
            if (!currentCategory(surface, stillCurrent, model, categoryId, edit)) {
                return@LaunchedEffect
            }

            // A response with no template throws here, and the generic catch below turns that into
            // loadError.
            val template = checkNotNull(response.optJSONObject("template"))
            isPrivate = template.optBoolean("private")
            // Cleared before refilling so that a retry keeps no targets from an earlier response.
            targetOverrides.clear()
            targetOverrides[everyone] = template.rows("everyone").readOverrides()
            template.rows("targets").forEach { target ->
                targetOverrides[
                    CategoryPermissionTarget(
                        target.s("kind"),
                        target.id(),
                    ),
                ] = target.rows("permissions").readOverrides()
            }
            // Set last, so the editor only appears once the overrides are in place.
            data = response
        } catch (caught: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of showing up as a load
            // error.
            throw caught
        } catch (caught: Exception) {
            // The error is shown only if the dialog still belongs to this category.
            if (currentCategory(surface, stillCurrent, model, categoryId, edit)) {
                loadError = failureText(model, caught, model.t("读取分类权限", "Load category permissions"))
            }
        } finally {
            // Runs on success, on failure and on the early return after the query.
            loading = false
        }
    }

    // Renders nothing once the category is no longer current.
    if (!currentCategory(surface, stillCurrent, model, categoryId, edit)) return

    val features = model.bootstrap.optJSONObject("features")
    // The permission list depends on three feature flags, two from bootstrap features and one from
    // scheduledEventsSupported.
    val permissionKeys = channelPermissionKeys(
        features?.optBoolean("messagePolls") == true,
        scheduledEventsSupported(model),
        features?.optBoolean("privateThreads") == true,
    )
    // Fields stay locked while loading, while a save is running and after a commit.
    val fieldsEnabled = !loading && !edit.busy && !edit.committed
    val snapshot = data
    // Target order is @everyone, then community roles, then members, then legacy roles. Only
    // @everyone is offered until data has loaded.
    val targets = buildList {
        add(everyone to "@everyone")
        snapshot?.let { loaded ->
            loaded.rows("roles").forEach { role ->
                add(CategoryPermissionTarget("community", role.id()) to role.s("name"))
            }
            val memberIds = loaded.optJSONArray("memberIds") ?: JSONArray()
            for (index in 0 until memberIds.length()) {
                // optInt yields 0 for entries that are not numbers, so for memberIds [5, 0, "x"]
                // only user 5 is added.
                val userId = memberIds.optInt(index)
                if (userId > 0) add(CategoryPermissionTarget("user", userId) to model.name(userId))
            }
            // Bootstrap roles are offered with kind "role" only when the response does not report
            // legacyRolesMigrated.
            if (!loaded.optBoolean("legacyRolesMigrated")) {
                model.bootstrap.rows("roles").forEach { role ->
                    add(CategoryPermissionTarget("role", role.id()) to role.s("name"))
                }
            }
        }
    }

    // While a save is running, dismissing the dialog does nothing.
    FixedSurfaceDialog({ if (!edit.busy) surface.dismiss(close) }) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp)
                .padding(18.dp)
        ) {
            Text(
                model.t("分类权限", "Category permissions"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                category.s("name"),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (loading) BusyBar(Modifier.fillMaxWidth())
            if (loadError.isNotEmpty()) {
                Text(loadError, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { loadRevision += 1 }) { retryLabel(model) }
            }

            snapshot?.let { loaded ->
                val channels = loaded.rows("channels")
                LazyColumn(
                    Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        categoryHeader(
                            model,
                            fieldsEnabled,
                            isPrivate,
                            { isPrivate = it },
                            targets,
                            selectedTarget,
                            { selectedTarget = it },
                        )
                    }
                    // The permission name is the item key, so the keys in permissionKeys must be
                    // unique.
                    items(permissionKeys, key = { it }) { permission ->
                        permissionRow(permission, model, targetOverrides, selectedTarget, fieldsEnabled)
                    }
                    // The "channel:" prefix keeps channel keys from clashing with permission-name
                    // keys.
                    items(
                        channels.size,
                        CategoryPermissionsChannelKey({ "channel:${(it as JSONObject).id()}" }, channels),
                        CategoryPermissionsChannelContentType(CategoryPermissionsNoContentType, channels),
                    ) { CategoryPermissionsChannelRow(channels, model)(this, it) }
                }
                ManagementEditFeedback(model, edit)
                Button(
                    onClick = {
                        if (currentCategory(surface, stillCurrent, model, categoryId, edit)) {
                            // The everyone list is always sent, even when empty, while other
                            // targets with no overrides are left out. For example, {everyone: {},
                            // community 3: {view=false}, user 5: {}} becomes everyone [] and
                            // targets [{kind community, id 3, permissions [{permission view, allow
                            // false}]}].
                            val payload = obj(
                                "private" to isPrivate,
                                "everyone" to targetOverrides[everyone].orEmpty().encode(),
                                "targets" to JSONArray(
                                    targetOverrides.mapNotNull { (target, overrides) ->
                                        if (target != everyone && overrides.isNotEmpty()) {
                                            obj(
                                                "kind" to target.kind,
                                                "id" to target.id,
                                                "permissions" to overrides.encode(),
                                            )
                                        } else {
                                            null
                                        }
                                    }
                                ),
                            )
                            edit.perform(
                                saveCategoryPermissions(
                                    edit = edit,
                                    model = model,
                                    surface = surface,
                                    close = close,
                                    stillCurrent = stillCurrent,
                                    categoryId = categoryId,
                                    payload = payload,
                                )
                            )
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !edit.busy && !loading,
                ) {
                    saveLabel(edit, model)
                }
            }
            TextButton(onClick = { surface.dismiss(close) }, enabled = !edit.busy) {
                cancelLabel(model)
            }
        }
    }
}

/**
 * True only when the surface is still current, the caller still reports current, and the model
 * still holds this category id under the edit's community.
 */
private fun currentCategory(
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    model: InoriModel,
    categoryId: Int,
    edit: ManagementEdit,
): Boolean = surface.current() &&
    stillCurrent() &&
    model.categories.any { it.id() == categoryId && it.id("communityId") == edit.community }

/**
 * Keeps only rows whose allow is an actual Boolean. Rows where it is missing or of another type
 * count as having no override. If a permission repeats, the last row wins.
 */
private fun List<JSONObject>.readOverrides(): Map<String, Boolean> = filter {
    it.opt("allow") is Boolean
}.associate { it.s("permission") to it.optBoolean("allow") }

/**
 * The inverse of readOverrides: each entry becomes an object holding permission and allow.
 */
private fun Map<String, Boolean>.encode(): JSONArray = JSONArray(map { (key, allow) ->
    obj("permission" to key, "allow" to allow)
})

/** The private switch and the target chips (@everyone, roles, members). */
@Composable
private fun categoryHeader(
    model: InoriModel,
    enabled: Boolean,
    isPrivate: Boolean,
    setPrivate: (Boolean) -> Unit,
    targets: List<Pair<CategoryPermissionTarget, String>>,
    selected: CategoryPermissionTarget,
    select: (CategoryPermissionTarget) -> Unit,
) {
    SwitchRow(model.t("私密分类", "Private category"), isPrivate, enabled, setPrivate)
    FlowRow {
        targets.forEach { (target, label) ->
            FilterChip(selected == target, { select(target) }, { Text(label) }, Modifier.padding(end = 6.dp), enabled = enabled)
        }
    }
}

/** One permission of the selected target: inherit (no override), allow or deny. */
@Composable
private fun permissionRow(
    permission: String,
    model: InoriModel,
    overrides: MutableMap<CategoryPermissionTarget, Map<String, Boolean>>,
    target: CategoryPermissionTarget,
    enabled: Boolean,
) {
    val current = overrides[target].orEmpty()
    Text(permissionLabel(model, permission))
    FlowRow {
        listOf(null to model.t("继承", "Inherit"), true to model.t("允许", "Allow"), false to model.t("拒绝", "Deny")).forEach { (allow, label) ->
            FilterChip(current[permission] == allow, {
                overrides[target] = if (allow == null) current - permission else current + (permission to allow)
            }, { Text(label) }, Modifier.padding(end = 6.dp), enabled = enabled)
        }
    }
}

/**
 * The save step: sends the template once (categories.updatePermissions), then reloads the
 * structure and closes while the category is still current.
 */
private fun saveCategoryPermissions(
    edit: ManagementEdit,
    model: InoriModel,
    surface: MessageCollectionSurface,
    close: () -> Unit,
    stillCurrent: () -> Boolean,
    categoryId: Int,
    payload: JSONObject,
): suspend () -> Unit = {
    edit.commit("save") {
        model.rpc.mutate("categories.updatePermissions", JSONObject(payload.toString()).put("categoryId", categoryId))
    }
    if (currentCategory(surface, stillCurrent, model, categoryId, edit) &&
        model.refreshLinkedStructure { currentCategory(surface, stillCurrent, model, categoryId, edit) } != null
    ) surface.dismiss(close)
}

@Composable
private fun saveLabel(edit: ManagementEdit, model: InoriModel) =
    Text(model.t(if (edit.committed) "刷新并关闭" else "保存", if (edit.committed) "Refresh & close" else "Save"))

@Composable
private fun cancelLabel(model: InoriModel) = Text(model.t("取消", "Cancel"))

@Composable
private fun retryLabel(model: InoriModel) = Text(model.t("重试", "Retry"))
