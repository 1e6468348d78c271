/*
 * Renders a list of roles that can be reordered by long-press drag, by arrow buttons or by
 * accessibility actions. Each path builds a full list of role ids and passes it to one shared save
 * routine. Drag progress is held in remembered values: the dragged id, the pointer's y, the id
 * under the pointer with a before/after flag, and an edge direction that drives auto-scroll.
 * Saving runs `state.save` with `submit` in a coroutine. Its result is dropped whenever
 * `isCurrent` turns false, and failures go to `onUnconfirmed` when one is given, otherwise to a
 * localized error on the model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * `submit` defaults to the `communities.roles.reorder` mutation. When `enabled` is false, `save`
 * does nothing and the arrow buttons are disabled.
 */
@Composable
fun RoleOrderList(
    m: InoriModel, state: RoleOrderState,
    onEdit: (JSONObject) -> Unit, onRank: (JSONObject) -> Unit,
    onSaved: (JSONObject) -> Unit,
    submit: suspend (JSONObject) -> Unit = { m.rpc.mutate("communities.roles.reorder", it) },
    enabled: Boolean = true,
    onUnconfirmed: ((String) -> Unit)? = null,
    isCurrent: () -> Boolean = { true },
    active: Boolean = true
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Holds the dragged role's id, with 0 meaning no drag is in progress, so 0 can never serve as
    // a real role id here.
    val dragging = remember { mutableIntStateOf(0) }
    val pointerY = remember { mutableFloatStateOf(0f) }
    // Holds the id of the editable row under the pointer. It is 0 over a gap, outside the visible
    // rows or over a non-editable row.
    val target = remember { mutableIntStateOf(0) }
    val after = remember { mutableStateOf(false) }
    // -1, 0 or 1: the pointer is in the top band, neither band, or the bottom band of the list.
    val edgeDirection = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // This one pixel length sets the height of both edge bands, and half of it sets how far the
    // floating card sits above the finger.
    val fingerOffsetPx = with(density) { 48.dp.toPx() }
    // Returns without launching when disabled, when `order` is null (for example when `moveIds`
    // gives no new order) or when the screen is no longer current.
    fun save(order: List<Int>?) {
        if (!enabled || order == null || !isCurrent()) return
        scope.launch {
            // `isCurrent` is checked before and after the suspending save, so a result that
            // arrives after the screen changed is neither shown nor reported.
            if (!isCurrent()) return@launch; val ok = state.save(order, submit); if (!isCurrent()) return@launch
            // A failure with an empty `failureCode` is reported nowhere.
            if (ok) onSaved(state.snapshot)
            else if (state.failureCode.isNotEmpty() && onUnconfirmed != null) onUnconfirmed(state.failureCode)
            else if (state.failureCode.isNotEmpty()) m.setError(when (state.failureCode) {
                "CONFLICT" -> m.t("身份组已被其他人修改，已恢复原顺序；请刷新后重试", "Roles changed elsewhere. Previous order restored; refresh and try again.")
                "FORBIDDEN" -> m.t("没有权限调整这些身份组，已恢复原顺序", "You cannot reorder these roles. Previous order restored.")
                else -> m.t("未能保存身份组顺序，已恢复原顺序，请重试", "Could not save role order. Previous order restored; please retry.")
            })
        }
    }
    // Both edges are inclusive, so a y that lies exactly on the line between two rows hits the
    // upper row. The lower half means "after". Example: a row at offset 100 with size 60 gives
    // after=true at y=131 and false at y=130.
    fun locate() {
        val hit = listState.layoutInfo.visibleItemsInfo.firstOrNull { pointerY.floatValue >= it.offset && pointerY.floatValue <= it.offset + it.size }
        val role = hit?.let { state.rows.getOrNull(it.index) }
        // The hit index can index `state.rows` because the rows are emitted from that list in the
        // same order.
        target.intValue = if (role?.let(state::editable) == true) id(role) else 0
        after.value = hit != null && pointerY.floatValue > hit.offset + hit.size / 2f
    }
    // Restarts whenever the dragged id or the edge direction changes. Each pass scrolls 12px about
    // every 16ms and calls `locate` again, because rows move under a finger that holds still. It
    // stops when the drag ends or the pointer leaves the band.
    LaunchedEffect(dragging.intValue, edgeDirection.intValue) {
        while (dragging.intValue != 0 && edgeDirection.intValue != 0) { listState.scrollBy(edgeDirection.intValue * 12f); locate(); delay(16) }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (state.canReorder) Text(
            m.t("长按身份组拖动排序，也可使用上移、下移按钮。", "Long-press a role to drag, or use Move up and Move down."),
            style = MaterialTheme.typography.bodySmall
        )
        Box(contentAlignment = Alignment.TopStart) {
            LazyColumn(
                state = listState,
                modifier = Modifier.heightIn(max = 480.dp).pointerInput(state, state.saving, enabled, state.revision) { detectDragGesturesAfterLongPress(
                    onDragStart = { pointerY.floatValue = it.y; locate(); dragging.intValue = target.intValue },
                    onDrag = { change, amount -> change.consume(); pointerY.floatValue += amount.y
                        edgeDirection.intValue = when {
                            // With a height of 1000px and a band of 126px, y below 126 scrolls up
                            // and y above 874 scrolls down.
                            pointerY.floatValue < fingerOffsetPx -> -1
                            pointerY.floatValue > size.height - fingerOffsetPx -> 1
                            else -> 0
                        }; locate() },
                    onDragEnd = { val ids = if (target.intValue == 0 || target.intValue == dragging.intValue) emptyList()
                        else state.rows.map(::id).filter { it != dragging.intValue }.toMutableList().apply {
                            // `coerceIn(0, size)` keeps the insert index valid even when `indexOf`
                            // returns -1.
                            add((indexOf(target.intValue) + if (after.value) 1 else 0).coerceIn(0, size), dragging.intValue) }
                        dragging.intValue = 0; edgeDirection.intValue = 0; save(ids) },
                    onDragCancel = { dragging.intValue = 0; edgeDirection.intValue = 0; target.intValue = 0 }
                ) }
            ) {
                // Keying rows by id keeps each row's composition attached to its role across
                // reorders. Duplicate ids would make LazyColumn throw.
                itemsIndexed(state.rows, key = { _, role -> id(role) }) { _, role ->
                    val active = id(role) == dragging.intValue
                    // Merging makes the row one accessibility node. Its actions move the role
                    // without a gesture and report handled even when disabled.
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).semantics(mergeDescendants = true) {
                        customActions = listOf(
                            CustomAccessibilityAction(m.t("上移身份组", "Move role up")) { if (enabled) save(state.moveIds(id(role), -1)); true },
                            CustomAccessibilityAction(m.t("下移身份组", "Move role down")) { if (enabled) save(state.moveIds(id(role), 1)); true }
                        )
                    }.alpha(if (active) .35f else 1f), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    Text("☰", modifier = Modifier.semantics { contentDescription = m.t("拖动身份组", "Drag role") }, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Column(Modifier.weight(1f).clickable { onEdit(role) }) { Text(s(role, "name"), maxLines = 1, overflow = TextOverflow.Ellipsis); Text(
                        if (role.optBoolean("everyone")) m.t("默认", "Default") else "#" + colorOr(role, 0xFF9DA4AF).toString(16).uppercase().takeLast(6),
                        style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    // Editable rows get the arrows and an Up button that defers to `onRank`; rows
                    // that cannot be edited get none.
                    if (state.editable(role)) {
                        OutlinedButton({ save(state.moveIds(id(role), -1)) }, enabled = enabled && !active, modifier = Modifier.defaultMinSize(48.dp, 48.dp)) { Text("↑") }
                        OutlinedButton({ save(state.moveIds(id(role), 1)) }, enabled = enabled && !active, modifier = Modifier.defaultMinSize(48.dp, 48.dp)) { Text("↓") }
                        OutlinedButton({ onRank(role) }, modifier = Modifier.defaultMinSize(48.dp, 48.dp)){ Text(m.t("上移", "Up")) }
                    } }
                }
            }
            // The floating card appears only while the dragged id matches a row that still exists.
            val draggedRole = state.rows.firstOrNull { id(it) == dragging.intValue }
            if (draggedRole != null) Surface(
                modifier = Modifier.fillMaxWidth().offset { IntOffset(0, (pointerY.floatValue - fingerOffsetPx / 2f).roundToInt()) }.clearAndSetSemantics { },
                shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary), shadowElevation = 6.dp
            ) {
                Text(s(draggedRole, "name"), Modifier.padding(12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Laid over the list while saving, and announced politely through a live region.
            if (state.saving) BusyBar(
                Modifier.fillMaxWidth().align(Alignment.TopCenter).semantics { contentDescription = m.t("正在保存顺序", "Saving order"); liveRegion = LiveRegionMode.Polite }
            )
        }
    }
}

/** The role's colour as 0xAARRGGBB, or [default] when it has none or it does not parse. */
private fun colorOr(role: JSONObject, default: Long): Long =
    s(role, "color").removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { 0xFF000000 or it } ?: default

/** Saves a new order, as RoleOrderList's save does, for the row buttons built outside it. */
internal fun saveRoleOrderList(enabled: Boolean, isCurrent: () -> Boolean, scope: CoroutineScope, state: RoleOrderState, submit: suspend (JSONObject) -> Unit,
    onSaved: (JSONObject) -> Unit, onUnconfirmed: (String) -> Unit, m: InoriModel, order: List<Int>?) {
    if (!enabled || order == null || !isCurrent()) return
    scope.launch {
        if (!isCurrent()) return@launch
        val ok = state.save(order, submit)
        if (!isCurrent()) return@launch
        if (ok) onSaved(state.snapshot) else if (state.failureCode.isNotEmpty()) onUnconfirmed(state.failureCode)
    }
}
