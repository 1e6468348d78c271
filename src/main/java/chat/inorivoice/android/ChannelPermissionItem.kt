/*
 * Draws one selectable chip for a permission option in a lazy list. The chip is selected when
 * target holds the item's id. Clicking it runs ChannelPermissionToggle with the shared request
 * state, target and submitting flag.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
private fun LazyItemScope.ChannelPermissionItem(
    items: List<Any?>,
    index: Int,
    surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean,
    model: InoriModel,
    channel: JSONObject,
    state: ChannelPermissionRequest,
    target: MutableIntState,
    loaded: Boolean,
    saving: Boolean,
    submitting: MutableState<Boolean>,
) {
    // Items must be JSONObjects, or this cast throws ClassCastException.
    val item = items[index] as JSONObject
    FilterChip(
        selected = target.intValue == item.id(),
        onClick = remember(
            surface,
            stillCurrent,
            model,
            channel,
            state,
            target,
            item,
        ) {
            ChannelPermissionToggle(
                state = state,
                item = item,
                surface = surface,
                stillCurrent = stillCurrent,
                model = model,
                channel = channel,
                submitting = submitting,
                target = target,
            )
        },
        label = { ChannelPermissionChipLabel(item) },
        enabled = loaded &&
            !saving &&
            !state.committed &&
            channelPermissionsContentCurrent(surface, stillCurrent, model, channel),
    )
}

/** Selects the chip's target while the editor is current and nothing is being submitted. */
private class ChannelPermissionToggle(
    private val state: ChannelPermissionRequest,
    private val item: JSONObject,
    private val surface: MessageCollectionSurface,
    private val stillCurrent: () -> Boolean,
    private val model: InoriModel,
    private val channel: JSONObject,
    private val submitting: MutableState<Boolean>,
    private val target: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (channelPermissionsContentCurrent(surface, stillCurrent, model, channel) && !submitting.value && !state.busy) target.intValue = item.id()
    }
}

@Composable
private fun ChannelPermissionChipLabel(item: JSONObject) = Text(item.optString("name"))
