/*
 * Shows a dialog for managing a community's channels and categories. It loads the linked
 * structure, renders an admin tree, lets a channel be dragged to a new place within its own order
 * list, and opens permission and category-name editors over the dialog. A LaunchedEffect keyed on
 * reloadToken drives the loading, loaded and failed flags, so bumping the token retries the load.
 * A drag passes from onChannelDragStart through onChannelDrag, which sets pointerY, the
 * auto-scroll direction and the drop target, to onChannelDragEnd, which submits reorder. Async
 * results are written back only while surface.current() still holds.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ChannelManager(m: InoriModel, close: () -> Unit) {
    val surface = rememberMessageCollectionSurface(m, m.community)
    // Every surface gets its own, fresh manager state.
    key(surface) {
        ChannelManagerContent(m, surface, close)
    }
}

@Composable
private fun ChannelManagerContent(
    m: InoriModel,
    surface: MessageCollectionSurface,
    onDismiss: () -> Unit,
) {
    // Captured once per surface; allowed() compares the live m.community against it, so every
    // action is refused once the model moves to another community.
    val community = m.community
    var categoryForm by remember { mutableStateOf<JSONObject?>(null) }
    var categoryPerm by remember { mutableStateOf<JSONObject?>(null) }
    var perm by remember { mutableStateOf<JSONObject?>(null) }
    val editorHost = remember { ManagementEditorHost() }
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val loadedState = remember { mutableStateOf(false) }
    var loaded by loadedState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    var reloadToken by remember { mutableIntStateOf(0) }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val reorderErrorState = remember { mutableStateOf("") }
    var reorderError by reorderErrorState
    var dragSource by remember { mutableStateOf<ChannelOrderRow?>(null) }
    var candidateChannels by remember { mutableStateOf<List<Int>>(emptyList()) }
    var dragTarget by remember { mutableStateOf<ChannelOrderRow?>(null) }
    var pointerY by remember { mutableFloatStateOf(0f) }
    var dropAfter by remember { mutableStateOf(false) }
    var scrollDirection by remember { mutableIntStateOf(0) }
    // The 42dp height in pixels sets the band at each edge of the list that starts auto-scrolling
    // during a drag.
    val itemHeight = with(LocalDensity.current) { 42.dp.toPx() }

    fun allowed(): Boolean =
        surface.current() && m.community == community && !managementCapability(m, surface).transient

    fun canManagePermissions(): Boolean = allowed() && managementCapability(m, surface).manager

    fun canManageCategories(): Boolean = allowed() && managementCapability(m, surface).canManageCategories

    // Ordering is refused until a load has succeeded and while another load runs; the row itself
    // does not enter this check.
    fun canOrder(row: ChannelOrderRow): Boolean =
        loaded && !loading && allowed() && managementCapability(m, surface).canReorderChannels

    fun order(row: ChannelOrderRow): List<Int> = m.channelOrder(community, row.categoryId)

    // Resolves the row under the pointer and on which half of it the drop lands.
    fun locateDrop() {
        val source = dragSource ?: return
        val y = pointerY
        // Offsets are in viewport coordinates and each interval is half-open, so a y exactly on a
        // boundary belongs to the lower row.
        val hit = list.layoutInfo.visibleItemsInfo.firstOrNull { y >= it.offset && y < it.offset + it.size }
        val target = hit?.contentType as? ChannelOrderRow
        // The target must be a channel row whose id appears in the dragged row's order; a category
        // header or a channel from another order clears the drop.
        if (hit == null || target == null || target.id !in order(source)) {
            dragTarget = null
            dropAfter = false
            return
        }
        dragTarget = target
        // For a row at offset 100 with size 42, a y of 121 or more drops after it and 100 to 120
        // drops before it.
        dropAfter = y >= hit.offset + hit.size / 2f
    }

    fun reorder(row: ChannelOrderRow, index: Int, after: Boolean) {
        if (saving || !canOrder(row)) return
        // The index counts the source row, but insertion happens after the source is removed, so
        // the slot is one less when the source sits above it. For order [5,7,9], dropping
        // 5 after 9 gives slot 3, shifted to 2, ids [7,9], result [7,9,5]; dropping 5 before 9
        // gives slot 2, shifted to 1, and [7,5,9]. Dropping 9 before 5 gives slot 0 and [9,5,7].
        val from = order(row).indexOf(row.id)
        val at = (if (after) index + 1 else index).let { if (from in 0 until it) it - 1 else it }
        val ids = order(row).filter { it != row.id }.toMutableList()
        ids.add(at.coerceIn(0, ids.size), row.id)
        // Set before launching so the guard above rejects a second drop until this request
        // finishes.
        saving = true
        reorderError = ""
        scope.launch {
            try {
                m.reorderChannels(ids, row.id, row.categoryId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (surface.current()) {
                    reorderError = e.message.orEmpty()
                }
            } finally {
                if (surface.current()) saving = false
            }
        }
    }

    // A row can be dragged only inside an order of 2 to 500 channels that contains it.
    val canDrag by rememberUpdatedState(
        remember(surface, m, community) {
            { row: ChannelOrderRow ->
                !saving && canOrder(row) && order(row).let { ids -> ids.size in 2..500 && row.id in ids }
            }
        },
    )
    // The remembered references are wrapped in rememberUpdatedState, so the auto-scroll loop and
    // the tree callbacks read the latest reference without restarting.
    val updateDrop by rememberUpdatedState(remember(list, m, community) { ::locateDrop })
    val submitDrop by rememberUpdatedState(remember(surface, m, community, scope) { ::reorder })
    val currentOrder by rememberUpdatedState(remember(m, community) { ::order })

    // Keeps the list scrolling while a dragged row is held near an edge.
    LaunchedEffect(dragSource, scrollDirection) {
        // The loop restarts whenever the drag source or direction changes and ends when either
        // clears. It scrolls 12px about every 16ms and re-resolves the drop target, because rows
        // move under a pointer that is standing still.
        while (dragSource != null && scrollDirection != 0) {
            list.scrollBy(scrollDirection * 12f)
            updateDrop()
            delay(16)
        }
    }

    LaunchedEffect(surface, reloadToken) {
        // A stale surface does not touch the flags at all, and the load is skipped.
        if (!surface.current()) return@LaunchedEffect
        loading = true
        failed = false
        loaded = false
        reorderError = ""
        try {
            // surface::current is passed as a predicate; a null structure counts as a failed load.
            val structure = m.refreshLinkedStructure(surface::current)
            if (surface.current()) {
                loaded = structure != null
                failed = !loaded
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (surface.current()) failed = true
        } finally {
            // Cleared in finally, so the spinner stops after success and after an error, but only
            // for a surface that is still current.
            if (surface.current()) loading = false
        }
    }

    FixedSurfaceDialog(onDismissRequest = { surface.dismiss(onDismiss) }) {
        ManagementSurface(title = m.t("频道 / 分组", "Channels / Categories"), cancel = m.t("关闭", "Close"), onCancel = { surface.dismiss(onDismiss) }) {
            when {
                loading -> ManagementLoading()
                // Tapping bumps reloadToken, which restarts the load effect above.
                !loaded || failed -> RetryLoadRow(
                    label = m.t("频道信息读取失败，点这里重试", "Couldn't load channel management. Tap to retry."),
                    onRetry = { reloadToken += 1 },
                )
                else -> AdminTree(
                    m = m,
                    community = community,
                    editorHost = editorHost,
                    listState = list,
                    channelReorderBusy = saving,
                    channelReorderError = reorderError.takeIf(String::isNotBlank),
                    draggingChannel = dragSource,
                    dragTarget = dragTarget,
                    dragDropAfter = dropAfter,
                    candidateChannels = candidateChannels,
                    canDragChannel = canDrag,
                    onChannelDragStart = { row ->
                        if (canDrag(row)) {
                            // The order is snapshotted here so the tree can mark which channels
                            // are valid drop candidates for the whole drag.
                            dragSource = row
                            candidateChannels = currentOrder(row)
                            dragTarget = null
                            dropAfter = false
                        }
                    },
                    onChannelDrag = { y ->
                        pointerY = y
                        scrollDirection = when {
                            // Within one row height of the top the list scrolls up; within one row
                            // height of viewportEndOffset it scrolls down.
                            y < itemHeight -> -1
                            y > list.layoutInfo.viewportEndOffset - itemHeight -> 1
                            else -> 0
                        }
                        updateDrop()
                    },
                    onChannelDragEnd = {
                        val source = dragSource
                        val target = dragTarget
                        val after = dropAfter
                        dragSource = null
                        dragTarget = null
                        dropAfter = false
                        scrollDirection = 0
                        candidateChannels = emptyList()
                        if (source != null && target != null) {
                            // All drag state is cleared before submitting, so a failed or refused
                            // reorder never leaves a stale highlight behind.
                            submitDrop(source, currentOrder(source).indexOf(target.id), after)
                        }
                    },
                    onAddCategory = { categoryForm = JSONObject() },
                    onEditCategory = { categoryForm = it },
                    onChannelPermissions = { perm = it },
                    onCategoryPermissions = { categoryPerm = it },
                    surface = surface,
                    scope = scope,
                    saving = savingState,
                    loaded = loadedState,
                    loading = loadingState,
                    reorderError = reorderErrorState,
                    failed = failedState,
                )
            }
        }
    }
    // Each editor also needs its own capability, checked again on every composition, so an editor
    // vanishes when the rights it needs are lost.
    if (loaded && allowed()) {
        perm?.takeIf { canManagePermissions() }?.let { target ->
            key(id(target)) {
                ChannelPermissions(m, target, current = ::canManagePermissions, close = { perm = null })
            }
        }
        categoryPerm?.takeIf { canManagePermissions() }?.let { target ->
            key(id(target)) {
                CategoryPermissionsEditor(m, target, stillCurrent = ::canManagePermissions, close = { categoryPerm = null })
            }
        }
        // An id of 0 marks a new category and sends categories.add with communityId; any other id
        // sends categories.update with categoryId. A save closes the form and bumps reloadToken to
        // reload the tree.
        categoryForm?.takeIf { canManageCategories() }?.let { category ->
            ConfirmedTextForm(
                m, m.t("分类名称", "Category name"), listOf(m.t("名称", "Name")), close = { categoryForm = null }, values = listOf(s(category, "name")), surfaceName = "category:$community:${id(category)}", saved = { categoryForm = null; reloadToken += 1 }, submit = { values ->
                if (!canManageCategories() || categoryForm !== category) {
                    // The identity check rejects a confirm from a form that was closed or
                    // replaced, and a lost capability is rejected the same way.
                    throw CancellationException("Category editor expired")
                }
                val body = obj("name" to values[0].trim())
                if (id(category) == 0) body.put("communityId", community) else body.put("categoryId", id(category))
                m.rpc.mutate(if (id(category) == 0) "categories.add" else "categories.update", body)
            })
        }
    }
}
