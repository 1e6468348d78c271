/*
 * Renders the header of the thread directory list: a title, an optional create button, an
 * active/archived/all filter, a busy bar, a load-failure message with retry, and an empty message.
 * Filter, busy, failed, rows and cursor all come from the shared ThreadDirectoryState. Every
 * action first checks that the surface is still current.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.ThreadDirectoryItemContent(
  m: InoriModel,
  create: (() -> Unit)?,
  choosingForward: Boolean,
  channelId: Int,
  surface: MessageCollectionSurface,
  state: ThreadDirectoryState,
  scope: kotlinx.coroutines.CoroutineScope
) {
  Text(m.t("讨论串","Threads"), style=MaterialTheme.typography.titleLarge)
  // The create button is shown only when a callback exists, no forward target is being chosen, and
  // the listed channel is the model's channel with standalone creation allowed.
  if(create!=null&&!choosingForward&&channelId==m.channel&&m.canCreateStandaloneThread())
    // Channel and permission are checked again on click because they may have changed since
    // composition.
    TextButton({if(channelId==m.channel&&m.canCreateStandaloneThread())surface.dismiss(create)}){CreateThreadLabel(m)}
  // Pairs of filter value and label, whose order sets each segment's shape through its index.
  val list = listOf("active" to m.t("进行中","Active"),"archived" to m.t("已归档","Archived"),"all" to m.t("全部","All"))
  SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()){
    list.forEachIndexed{index,(value,label)->
        SegmentedButton(state.filter==value,{if(surface.current())state.selectFilter(value)},SegmentedButtonDefaults.itemShape(index,list.size),label={Text(label)})}
  }
  if(state.busy)BusyBar(Modifier.fillMaxWidth())
  // Retry checks surface.current() before launching and again inside the coroutine, since the
  // surface can stop being current before it runs.
  if(state.failed){Text(m.t("讨论串加载失败","Could not load threads"),color=MaterialTheme.colorScheme.error);TextButton({if(surface.current())scope.launch{if(surface.current())state.retry()}}){Text(m.t("重试","Retry"))}}
  // The empty message shows only when idle, not failed, with no rows and a null cursor.
  if(!state.busy&&!state.failed&&state.rows.isEmpty()&&state.cursor==null)Text(m.t("暂无讨论串","No threads yet"))
}

@Composable
private fun CreateThreadLabel(m: InoriModel) {
  Text(m.t("创建讨论串","Create thread"))
}
