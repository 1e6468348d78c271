/*
 * The channel manager's tree: what the viewer may do (managementCapability), the manager's frame,
 * its loading and retry rows, and AdminTree, which lists a community's categories in order, each
 * with its channels (ChannelOrderItem rows). A long press on a channel row drags it inside its
 * category; every category and channel row also offers "Move up" and "Move down" accessibility
 * actions (orderActions). Tapping a channel opens its editor (or its permissions for a viewer who
 * only manages permissions); a category header offers rename, permissions and delete.
 */
package chat.inorivoice.android

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** What the viewer may do in the manager; [transient] while the connection is down. */
internal class ManagementCapability(val transient: Boolean, val manager: Boolean, val canManageCategories: Boolean, val canReorderChannels: Boolean)

internal fun managementCapability(m: InoriModel, surface: MessageCollectionSurface) = ManagementCapability(
    transient = !m.connectionOnline,
    manager = canManagePermissions(m, surface, m.community),
    canManageCategories = canManageCategories(m, surface, m.community),
    canReorderChannels = canManageChannels(m, surface, m.community),
)

@Composable
internal fun ManagementSurface(title: String, cancel: String, onCancel: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().heightIn(max = 680.dp).padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Column(Modifier.weight(1f, fill = false)) { content() }
        TextButton(onCancel) { Text(cancel) }
    }
}

@Composable
internal fun ManagementLoading() = BusyBar(Modifier.fillMaxWidth().padding(vertical = 16.dp))

@Composable
internal fun RetryLoadRow(label: String, onRetry: () -> Unit) {
    TextButton(onRetry, Modifier.fillMaxWidth()) { Text(label, color = MaterialTheme.colorScheme.error) }
}

/** A channel whose permissions open straight from the tree. */
internal class ChannelPermissionEditor(val channel: JSONObject)

/** A channel row's tap: the editor for channel managers, else the permissions for permission managers. */
internal class ChannelEditAction(
    private val host: ManagementEditorHost,
    private val channel: JSONObject,
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val community: Int,
    private val permissions: MutableState<ChannelPermissionEditor?>,
) : () -> Unit {
    override fun invoke() {
        if (canManageChannels(model, surface, community)) host.open(channel)
        else if (canManagePermissions(model, surface, community)) permissions.value = ChannelPermissionEditor(channel)
    }
}

/** The row's move up / move down actions. */
internal class ChannelOrderSemantics(
    private val row: ChannelOrderRow,
    private val channel: JSONObject,
    private val siblingIds: List<Int>,
    private val saving: MutableState<Boolean>,
    private val model: InoriModel,
    private val loaded: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val community: Int,
    private val scope: CoroutineScope,
    private val reorderError: MutableState<String>,
    private val failed: MutableState<Boolean>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.customActions = orderActions(saving, model, loaded, loading, surface, community, scope, reorderError, failed, row, s(channel, "name"), siblingIds)
    }
}

@Composable
internal fun ChannelOrderHeadline(channel: JSONObject) = Text(s(channel, "name"))

@Composable
internal fun ChannelOrderLeading(channel: JSONObject) = Text(when (s(channel, "type")) { "VOICE" -> "🔊"; "FORUM" -> "💬"; else -> "#" })

@Composable
internal fun AdminTree(
    m: InoriModel,
    community: Int,
    editorHost: ManagementEditorHost,
    listState: LazyListState,
    channelReorderBusy: Boolean,
    channelReorderError: String?,
    draggingChannel: ChannelOrderRow?,
    dragTarget: ChannelOrderRow?,
    dragDropAfter: Boolean,
    candidateChannels: List<Int>,
    canDragChannel: (ChannelOrderRow) -> Boolean,
    onChannelDragStart: (ChannelOrderRow) -> Unit,
    onChannelDrag: (Float) -> Unit,
    onChannelDragEnd: () -> Unit,
    onAddCategory: () -> Unit,
    onEditCategory: (JSONObject) -> Unit,
    onChannelPermissions: (JSONObject) -> Unit,
    onCategoryPermissions: (JSONObject) -> Unit,
    surface: MessageCollectionSurface,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    reorderError: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    val target = remember { mutableStateOf<ChannelOrderRow?>(null) }.apply { value = dragTarget }
    val after = remember { mutableStateOf(false) }.apply { value = dragDropAfter }
    val direct = remember { mutableStateOf<ChannelPermissionEditor?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(direct.value) { direct.value?.let { onChannelPermissions(it.channel); direct.value = null } }
    val dragging by rememberUpdatedState(draggingChannel)
    val canDrag by rememberUpdatedState(canDragChannel)
    val categories = categories(m, community)
    val categoryIds = categories.map { it.id() }
    channelReorderError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (channelReorderBusy) BusyBar(Modifier.fillMaxWidth())
    FlowRow {
        if (canManageCategories(m, surface, community)) TextButton(onAddCategory) { with(ChannelAddCategoryLabel(m)) { invoke() } }
        if (canManageChannels(m, surface, community) && categories.isNotEmpty()) {
            TextButton({ editorHost.open(obj("id" to 0, "categoryId" to categoryIds.first(), "communityId" to community)) }) { Text(m.t("新建频道", "New channel")) }
        }
    }
    var pointerY by remember { mutableStateOf(0f) }
    LazyColumn(
        Modifier.fillMaxWidth().pointerInput(listState) {
            detectDragGesturesAfterLongPress(
                onDragStart = { offset ->
                    listState.rowAt(offset.y)?.first?.takeIf { it.categoryId != null && canDrag(it) }?.let {
                        pointerY = offset.y
                        onChannelDragStart(it)
                        onChannelDrag(offset.y)
                    }
                },
                onDragEnd = onChannelDragEnd,
                onDragCancel = onChannelDragEnd,
            ) { change, delta ->
                if (dragging != null) {
                    change.consume()
                    pointerY += delta.y
                    onChannelDrag(pointerY)
                }
            }
        },
        state = listState,
    ) {
        categories.forEach { category ->
            val row = ChannelOrderRow(category.id(), null)
            item(key = row.key, contentType = "category") {
                Column(Modifier.fillMaxWidth().padding(top = 8.dp).semantics {
                    customActions = orderActions(saving, m, loaded, loading, surface, community, scope, reorderError, failed, row, s(category, "name"), categoryIds)
                }) {
                    Text(s(category, "name"), style = MaterialTheme.typography.titleSmall)
                    FlowRow {
                        if (canManageCategories(m, surface, community)) {
                            TextButton({ onEditCategory(category) }) { Text(m.t("重命名", "Rename")) }
                            TextButton({ deleting = category }) { Text(m.t("删除", "Delete")) }
                        }
                        if (canManagePermissions(m, surface, community)) TextButton({ onCategoryPermissions(category) }) { Text(m.t("权限", "Permissions")) }
                    }
                }
            }
            val channels = channels(m, community, category.id())
            val siblingIds = order(m, community, ChannelOrderRow(0, category.id()))
            items(channels.size, key = { ChannelOrderRow(channels[it].id(), category.id()).key }, contentType = { ChannelOrderRow(channels[it].id(), category.id()) }) { index ->
                ChannelOrderItem(channels, category, surface, m, community, scope, siblingIds, target, after, saving, editorHost, direct, loaded, loading, reorderError, failed)
                    .invoke(this, index)
            }
        }
    }
    ChannelEditorPanel(m, editorHost)
    deleting?.let { category ->
        CategoryDeleteDialog(m, category, { surface.current() && m.community == community }, { deleting = null }) { deleting = null }
    }
}
