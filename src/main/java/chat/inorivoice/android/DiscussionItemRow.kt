/*
 * Renders one discussion entry in a lazy list. Each entry is a JSONObject whose channel and thread
 * objects fill a ListItem, followed by join and leave buttons. The row shares its MutableState
 * holders with the screen that creates it. Both button actions receive those holders and the
 * coroutine scope, so either can change the busy, failure, directory and detail state that other
 * rows read. Each action is cached in the composer's remembered slot and rebuilt only when one of
 * its captured inputs reports a change.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Serves as the item content function of a lazy list, which calls it with the item scope, an index
 * into items, the composer and a word of changed bits.
 */
internal class DiscussionItemRow(
    private val items: List<*>,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val failed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val detailConflict: MutableState<Boolean>,
    private val directoryFresh: MutableState<Boolean>,
    private val failureMessage: MutableState<String?>,
    private val directory: MutableState<Any?>,
    private val detail: MutableState<Any?>,
    private val detailAuthorization: MutableState<Any?>,
    private val deleteTarget: MutableState<Any?>,
    private val editName: MutableState<String>,
    private val close: () -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, itemComposition: Int) {
        var composition = itemComposition
        val safeComposer = composer
        // Starts from the caller's bits and adds comparison results for item and index only where
        // the caller left those slots undetermined.
        var changed = composition
        // Skip recomposition when neither the scope nor the index changed.
        if ((composition and 0x6) == 0) changed = changed or if (safeComposer.changed(item)) 0x4 else 0x2
        // For the index slot, 0x20 marks a changed index and 0x10 an unchanged one.
        if ((composition and 0x30) == 0) changed = changed or if (safeComposer.changed(index)) 0x20 else 0x10
        // The row is skipped only when the masked bits equal 0x92, which includes both unchanged
        // markers, and the composer allows skipping; the previously emitted row is then kept.
        if (!safeComposer.shouldExecute((changed and 0x93) != 0x92, changed and 0x1)) {
            safeComposer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace is running, and traceEventEnd at the bottom
        // closes this one.
        if (isTraceInProgress()) {
            traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Items must be JSONObject, and any other element makes this cast throw.
        val json = items[index] as JSONObject
        // This group is closed at the end of invoke, which keeps the group structure balanced on
        // every path that is not skipped.
        safeComposer.startReplaceGroup(-1032601473)
        // optJSONObject returns null when the key is absent or is not an object, so an entry
        // missing channel or thread throws here.
        val channelJson = json.optJSONObject("channel")!!
        val thread = json.optJSONObject("thread")!!
        ListItem(
            headlineContent = ChannelHeadline(channelJson),
            supportingContent = ThreadSupportingText(thread, model),
        )
        Row {
            // Join only needs the screen to be idle, while leave also needs a fresh directory.
            val canJoin = !busy.value
            safeComposer.startReplaceGroup(-1224400529)
            // A change in any input the join action captures, including this row's channel JSON,
            // forces a new action; otherwise the remembered one is reused.
            val joinInvalid = safeComposer.changed(busy) or
                safeComposer.changedInstance(surface) or
                safeComposer.changedInstance(model) or
                safeComposer.changed(channel) or
                safeComposer.changed(failed) or
                safeComposer.changedInstance(scope) or
                safeComposer.changed(detailConflict) or
                safeComposer.changed(directoryFresh) or
                safeComposer.changed(failureMessage) or
                safeComposer.changed(directory) or
                safeComposer.changed(detail) or
                safeComposer.changed(detailAuthorization) or
                safeComposer.changed(deleteTarget) or
                safeComposer.changed(editName) or
                safeComposer.changedInstance(channelJson)
            val rememberedJoin = safeComposer.rememberedValue()
            // Composer.Empty marks a slot that was never filled, so the first composition always
            // builds the action.
            val join = if (joinInvalid || rememberedJoin === Composer.Empty) {
                ConfirmJoinAction(
                    channel = channelJson,
                    model = model,
                    surface = surface,
                    identity = channel,
                    detailAuthorization = detailAuthorization,
                    deleteTarget = deleteTarget,
                    detailConflict = detailConflict,
                    detail = detail,
                    directory = directory,
                    editName = editName,
                    failed = failed,
                    failureMessage = failureMessage,
                    scope = scope,
                    busy = busy,
                    directoryFresh = directoryFresh,
                ).also { safeComposer.updateRememberedValue(it) }
            } else {
                rememberedJoin
            } as () -> Unit
            safeComposer.endReplaceGroup()
            TextButton(join, enabled = canJoin, content = JoinLabel(model))

            // With busy false and directoryFresh false, Join is enabled but Leave is disabled.
            val canLeave = !busy.value && directoryFresh.value
            safeComposer.startReplaceGroup(-1224400529)
            // This check tracks close instead of editName and detailAuthorization, matching the
            // arguments that LeaveAction receives.
            val leaveInvalid = safeComposer.changed(busy) or
                safeComposer.changedInstance(surface) or
                safeComposer.changedInstance(model) or
                safeComposer.changed(channel) or
                safeComposer.changed(failed) or
                safeComposer.changedInstance(scope) or
                safeComposer.changed(detailConflict) or
                safeComposer.changed(directoryFresh) or
                safeComposer.changed(failureMessage) or
                safeComposer.changed(directory) or
                safeComposer.changed(detail) or
                safeComposer.changedInstance(channelJson) or
                safeComposer.changed(deleteTarget) or
                safeComposer.changed(close)
            val rememberedLeave = safeComposer.rememberedValue()
            val leave = if (leaveInvalid || rememberedLeave === Composer.Empty) {
                LeaveAction(
                    model = model,
                    channel = channelJson,
                    surface = surface,
                    identity = channel,
                    directoryFresh = directoryFresh,
                    failed = failed,
                    failureMessage = failureMessage,
                    detail = detail,
                    deleteTarget = deleteTarget,
                    directory = directory,
                    close = close,
                    scope = scope,
                    busy = busy,
                    detailConflict = detailConflict,
                ).also { safeComposer.updateRememberedValue(it) }
            } else {
                rememberedLeave
            } as () -> Unit
            safeComposer.endReplaceGroup()
            TextButton(leave, enabled = canLeave, content = LeaveLabel(model))
        }
        // Closes the group opened before the ListItem.
        safeComposer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
