/*
 * Draws a lazy-list header row for a channel category: an animated expand icon and the group's
 * name in small bold text. A tap flips the entry for id(group) in the shared collapsed map. That
 * entry drives the icon angle and the accessibility state description, so they stay in step. A
 * long press, offered only when id(group) is positive, stores group in actionCategory. It does so
 * only if active and owner.current() both hold at press time.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ChannelCategoryHeader(
    m: InoriModel,
    group: JSONObject,
    active: Boolean,
    owner: MessageCollectionSurface,
    actionCategory: MutableState<JSONObject?>,
    collapsed: SnapshotStateMap<Int, Boolean>,
    reducedMotion: Boolean
) {
    val label = m.t("分类操作", "Category actions")
    // Long press opens the category actions; only categories with a positive id have them
    val categoryActions = if (id(group) > 0) {
        // Keyed on every captured value, so the lambda is rebuilt when active or the group changes
        // instead of acting on stale values.
        remember(active, owner, actionCategory, group) {
            {
                // owner.current() is checked at press time, not at composition, so a press is
                // ignored once this surface stops being current.
                if (active && owner.current()) {
                    actionCategory.value = group
                }
            }
        }
    } else null
    val toggleCollapsed = remember(collapsed, group) {
        {
            // A missing key reads as null, and null != true gives true, so the first tap
            // collapses; after that each tap flips true and false.
            collapsed[id(group)] = collapsed[id(group)] != true
        }
    }
    // Reads the same collapsed entry as the icon, so accessibility services hear the state that
    // the rotation shows.
    val collapsedState: SemanticsPropertyReceiver.() -> Unit = remember(collapsed, group, m) {
        {
            stateDescription = m.t(if (collapsed[id(group)] == true) "已折叠" else "已展开", if (collapsed[id(group)] == true) "Collapsed" else "Expanded")
        }
    }
    // The minimum height of 36dp keeps the tap target usable even when the name is short.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClickLabel = label,
                onLongClick = categoryActions,
                onClick = toggleCollapsed
            )
            .semantics(properties = collapsedState)
            .heightIn(min = 36.dp)
            .padding(bottom = 2.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Collapsed gives -90 degrees and expanded gives 0; with reducedMotion the tween lasts 0
        // ms, so the icon jumps instead of turning over 160 ms.
        val angle by animateFloatAsState(if (collapsed[id(group)] == true) -90f else 0f, tween(if (reducedMotion) 0 else 160), label = "category")
        // No content description, since the row's stateDescription already reports collapsed or
        // expanded.
        Icon(InoriIcons.expandMore, null, Modifier.size(16.dp).rotate(angle))
        Text(
            s(group, "name"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
