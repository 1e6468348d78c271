/*
 * Provides accessibility actions that move a channel or category row one place up or down, and
 * carries out the resulting reorder. reorder snapshots the current order, sets the saving flag and
 * launches a coroutine that re-checks state, sends the RPC mutation and refreshes the linked
 * structure. The saving flag serialises moves: while it is set, orderActions offers nothing and
 * reorder returns early, and the coroutine's finally block clears it. The remaining helpers clear
 * an editor selection only while it is still the current one.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.semantics.CustomAccessibilityAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists with fewer than 2 or more than this many ids get no actions and are never reordered.
 */
private const val MAX_CHANNELS = 500

private fun reorder(
  scope: CoroutineScope,
  saving: MutableState<Boolean>,
  model: InoriModel,
  loaded: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  surface: MessageCollectionSurface,
  community: Int,
  reorderError: MutableState<String>,
  failed: MutableState<Boolean>,
  row: ChannelOrderRow,
  targetId: Int,
  after: Boolean
) {
  if (isSaving(saving) ||
    !canOrder(model, loaded, loading, surface, community, row) ||
    row.id == targetId
  ) return
  val before = order(model, community, row)
  if (before.size !in 2..MAX_CHANNELS || !before.contains(row.id) || !before.contains(targetId)) return
  // Example: before [1,2,3], row 3, target 2, after false: removing 3 gives [1,2], indexOf(2) is
  // 1, inserting there gives [1,3,2].
  val next = before.toMutableList().apply {
    remove(row.id)
    add(indexOf(targetId) + if (after) 1 else 0, row.id)
  }
  // An unchanged order sends no request and leaves the saving flag untouched.
  if (next == before) return
  setSaving(saving, true)
  setReorderError(reorderError, "")
  scope.launch {
    var submitted = false
    try {
      // State may change between the tap and the coroutine running, so a changed order aborts
      // silently without an error.
      if (!canOrder(model, loaded, loading, surface, community, row) ||
        order(model, community, row) != before
      ) return@launch
      // From here the request may have reached the server, so a later failure forces a reload
      // rather than only showing an error.
      submitted = true
      // A null categoryId means the row is a category, reordered within the community;
      // expectedCategoryIds is sent only when the bootstrap feature flag is on.
      if (row.categoryId == null) {
        val body = obj("communityId" to community, "categoryIds" to JSONArray(next))
        if (model.bootstrap.optJSONObject("features")?.optBoolean("scopedCategoryReorder") == true)
          body.put("expectedCategoryIds", JSONArray(before))
        model.rpc.mutate("categories.reorder", body)
      } else model.rpc.mutate(
        "channels.reorder",
        obj("categoryId" to row.categoryId, "channelIds" to JSONArray(next), "expectedChannelIds" to JSONArray(before))
      )
      // A null refresh result while access still holds marks the list unloaded and failed.
      if (allowed(model, surface, community) && model.refreshLinkedStructure { allowed(model, surface, community) } == null) {
        setLoaded(loaded, false)
        setFailed(failed, true)
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it propagates; finally still clears saving.
      throw e
    } catch (e: Exception) {
      // Failures are not shown once access to the community is gone.
      if (allowed(model, surface, community)) {
        setReorderError(reorderError, model.t("未能确认排序结果。请刷新后重试。", "Could not confirm the order. Refresh and try again."))
        if (submitted) {
          setLoaded(loaded, false)
          setFailed(failed, true)
        }
      }
    } finally {
      setSaving(saving, false)
    }
  }
}

internal fun orderActions(
  saving: MutableState<Boolean>,
  model: InoriModel,
  loaded: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  surface: MessageCollectionSurface,
  community: Int,
  scope: CoroutineScope,
  reorderError: MutableState<String>,
  failed: MutableState<Boolean>,
  row: ChannelOrderRow,
  name: String,
  list: List<Int>
): List<CustomAccessibilityAction> {
  val index = list.indexOf(row.id)
  if (isSaving(saving) || !canOrder(model, loaded, loading, surface, community, row) || list.size !in 2..MAX_CHANNELS || index < 0) return emptyList()
  return buildList {
    // Moving up places the row before its previous neighbour, and moving down places it after its
    // next one; the first row gets no up action and the last row no down action.
    list.getOrNull(index - 1)?.let { intended ->
      add(CustomAccessibilityAction(model.t("上移 $name", "Move up $name")) {
        reorder(scope, saving, model, loaded, loading, surface, community, reorderError, failed, row, intended, false)
        true
      })
    }
    list.getOrNull(index + 1)?.let { intended ->
      add(CustomAccessibilityAction(model.t("下移 $name", "Move down $name")) {
        reorder(scope, saving, model, loaded, loading, surface, community, reorderError, failed, row, intended, true)
        true
      })
    }
  }
}

private fun clearSelectionIfCurrent(
  target: JSONObject,
  model: InoriModel,
  surface: MessageCollectionSurface,
  community: Int,
  selected: MutableState<JSONObject?>
) {
  // Compares by identity, so only the exact object that is selected is cleared.
  if (canManageCategories(model, surface, community) && selectedTarget(selected) === target
  ) setSelectedTarget(selected, null)
}

private fun clearSelectionAndBump(
  target: JSONObject,
  model: InoriModel,
  surface: MessageCollectionSurface,
  community: Int,
  selected: MutableState<JSONObject?>,
  counter: MutableIntState
) {
  if (canManageCategories(model, surface, community) && selectedTarget(selected) === target
  ) {
    setSelectedTarget(selected, null)
    // Raising the counter signals that a reload is needed.
    setReloadCount(counter, reloadCount(counter) + 1)
  }
}

/**
 * Shows the channel editor for the given selection, keyed by its generation.
 */
@Composable
internal fun ChannelEditorPanel(
  m: InoriModel,
  host: ManagementEditorHost,
  selection: ManagementEditorHost.Selection = host.selection,
  isCurrent: () -> Boolean = { true },
  onClose: () -> Unit = {}
) {
  val target = selection.target ?: return
  // A new generation remounts the editor, discarding its local state.
  key(selection.generation) {
    ChannelEditor(
      m,
      target,
      { isCurrent() && host.selection === selection },
      { finishEditing(isCurrent, host, selection, onClose) }
    )
  }
}

private fun finishEditing(
  isCurrent: () -> Boolean,
  host: ManagementEditorHost,
  selection: ManagementEditorHost.Selection,
  onClose: () -> Unit
) {
  if (isCurrent()) onClose()
  // Clears the host only if it still holds this selection, leaving a newer one intact.
  if (host.selection == selection) host.close(selection.generation)
}

private fun isSaving(saving: MutableState<Boolean>): Boolean = saving.value
private fun setSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }
private fun setReorderError(reorderError: MutableState<String>, value: String) { reorderError.value = value }
private fun setLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }
private fun setFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
private fun selectedTarget(selected: MutableState<JSONObject?>): JSONObject? = selected.value
private fun setSelectedTarget(selected: MutableState<JSONObject?>, value: JSONObject?) { selected.value = value }
private fun reloadCount(counter: MutableIntState): Int = counter.intValue
private fun setReloadCount(counter: MutableIntState, value: Int) { counter.intValue = value }
