/*
 * Renders one channel row of a category in a reorderable list, with a drop marker line above and
 * below it. The caller shares its drag, save, load and error state holders with the class. invoke
 * builds the row's key, gates clicking on save state and permissions, and attaches a remembered
 * click action and semantics.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** One channel row of a category in the channel order list, with drop markers above and below it. */
internal class ChannelOrderItem(
  private val items: List<JSONObject>,
  private val category: JSONObject,
  private val surface: MessageCollectionSurface,
  private val model: InoriModel,
  private val community: Int,
  private val scope: CoroutineScope,
  private val siblingIds: List<Int>,
  private val dragTarget: MutableState<ChannelOrderRow?>,
  private val dropAfter: MutableState<Boolean>,
  private val saving: MutableState<Boolean>,
  private val channelEditor: ManagementEditorHost,
  private val directChannelPermissions: MutableState<ChannelPermissionEditor?>,
  private val loaded: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val reorderError: MutableState<String>,
  private val failed: MutableState<Boolean>
) {

  @Composable
  fun invoke(itemScope: LazyItemScope, index: Int) {
    val channel = items[index]
    val row = ChannelOrderRow(channel.id(), category.id())
    // The upper marker shows only when this row is the drag target and the drop lands before it.
    OrderDropLine(row == dragTarget.value && !dropAfter.value)
    val modifier: Modifier = Modifier
    // Clicking is off during a save, and otherwise needs either channel-management or
    // permission-management rights.
    val enabled = !saving.value && (canManageChannels(model, surface, community) || canManagePermissions(model, surface, community))
    // Keying on channel and context rebuilds the action when any of them changes.
    val onClick = remember(surface, model, community, channel) {
      ChannelEditAction(channelEditor, channel, model, surface, community, directChannelPermissions)
    }
    val clickableModifier = modifier.clickable(enabled = enabled, onClick = onClick)
    // The state holders are passed themselves, not their current values, and the object is rebuilt
    // when row or siblingIds change.
    val orderSemantics = remember(surface, model, community, scope, row, channel, siblingIds) {
      ChannelOrderSemantics(
        row,
        channel,
        siblingIds,
        saving,
        model,
        loaded,
        loading,
        surface,
        community,
        scope,
        reorderError,
        failed
      )
    }
    // The false argument leaves mergeDescendants off.
    val itemModifier = clickableModifier.semantics(false, orderSemantics)
    ListItem(
      headlineContent = { ChannelOrderHeadline(channel) },
      modifier = itemModifier,
      leadingContent = { ChannelOrderLeading(channel) }
    )
    // Because it tests dropAfter the other way from the upper marker, at most one marker shows for
    // a row.
    OrderDropLine(row == dragTarget.value && dropAfter.value)
  }
}
