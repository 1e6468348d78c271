/*
 * Guards and feedback for a channel-permissions editor. channelPermissionsContentCurrent combines surface,
 * caller and permission checks with a lookup confirming the channel still belongs to the open
 * community. channelPermissionsRefreshAndClose and the retry button re-run that check before changing state, so late
 * results for a stale editor are dropped.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * True only if all four checks pass; the channel must appear in model.channels with a matching id
 * and a communityId equal to model.community.
 */
internal fun channelPermissionsContentCurrent(
  surface: MessageCollectionSurface,
  stillCurrent: () -> Boolean,
  model: InoriModel,
  channel: JSONObject
): Boolean {
  return surface.current() &&
    stillCurrent() &&
    model.can("MANAGE_CHANNEL_PERMISSIONS") &&
    model.channels.any { row -> row.id() == channel.id() && row.id("communityId") == model.community }
}

// Refreshes the linked structure and closes the surface; marks the refresh as failed if the editor is still current.
internal suspend fun channelPermissionsRefreshAndClose(
  model: InoriModel,
  surface: MessageCollectionSurface,
  close: () -> Unit,
  stillCurrent: () -> Boolean,
  channel: JSONObject,
  refreshFailed: MutableState<Boolean>
) {
  // The guard is passed into refreshLinkedStructure as its callback, and a null result counts as
  // failure; surface.current() is checked again after the suspension.
  if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel) &&
    model.refreshLinkedStructure { channelPermissionsContentCurrent(surface, stillCurrent, model, channel) } != null &&
    surface.current()
  ) {
    surface.dismiss(close)
    return
  }
  // The failure flag is set only while the editor is still current, so an abandoned editor never
  // shows the message.
  if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel)) refreshFailed.value = true
}

@Composable
internal fun ChannelPermissionsContentFailureFeedback(
  model: InoriModel,
  request: ChannelPermissionRequest,
  saveUnconfirmed: Boolean,
  retryBlocked: Boolean,
  surface: MessageCollectionSurface,
  stillCurrent: () -> Boolean,
  channel: JSONObject,
  scope: CoroutineScope,
  refreshFailed: MutableState<Boolean>,
  busy: MutableState<Boolean>
) {
  // Independent of request.failed, so both messages can show together.
  if (refreshFailed.value) {
    Text(
      model.t("修改已保存，刷新失败。请重试完成。", "Changes were saved, but refresh failed. Retry to finish."),
      color = MaterialTheme.colorScheme.error
    )
  }
  if (request.failed) {
    Text(
      when {
        request.denied -> model.t("频道已删除或没有管理权限。", "This channel is unavailable or you cannot manage its permissions.")
        request.syncFailure == "CONFLICT" -> model.t("频道分类已更改，请重新打开频道权限。", "The channel changed category. Reopen channel permissions.")
        request.syncFailure == "BAD_REQUEST" -> model.t("请先确认当前分类已保存权限模板，再重新打开频道权限。", "Check that the current category has a saved template, then reopen channel permissions.")
        saveUnconfirmed -> model.t("未能确认频道权限是否保存。修改已保留，请核对当前频道权限。", "Saving channel permissions was not confirmed. Your edits are kept; check the current permissions.")
        else -> model.t("权限加载失败，请重试。", "Could not load permissions. Try again.")
      },
      color = MaterialTheme.colorScheme.error
    )
    // No retry button when the save is unconfirmed; only the check-permissions message appears.
    if (!saveUnconfirmed) {
      TextButton(
        onClick = { if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel) && !busy.value) scope.launch(block = FailureFeedbackLoad(request)) },
        enabled = !retryBlocked
      ) { Text(model.t("重试加载", "Retry loading")) }
    }
  }
}

private fun dismissUnlessBusy(surface: MessageCollectionSurface, close: () -> Unit, busy: MutableState<Boolean>) {
  // A close request while busy is ignored rather than queued.
  if (!busy.value) surface.dismiss(close)
}
