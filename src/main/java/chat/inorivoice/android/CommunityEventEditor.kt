/*
 * Builds the Compose screen that creates or edits a community event draft, and drives its save
 * flow, including a separate cover-image phase. `CommunityEventEditor` reads and writes the
 * mutable `EventDraft` directly. It uses `CommunityEventsState` for permissions, busy flags and
 * conflict data, and the draft's cover object for a multi-step upload, review and acknowledge
 * sequence. Every asynchronous step is guarded by `current()`, so results that arrive after
 * navigation, a permission poll or a lost community access are dropped. The private helpers supply
 * a free-text date dialog, paired date and time fields, and a chooser that appears when a local
 * time falls in a clock overlap.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Turns a validation code from `draft.error()` or a save path into a localized message. A null or
 * unrecognized code gives an empty string, so callers show the text only after checking that the
 * code is non-null.
 */
internal fun eventDraftError(m: InoriModel, code: String?): String = when (code) {
    "past" -> m.t("开始时间需要晚于现在。", "The start must be in the future.")
    "order" -> m.t(
        "结束时间必须晚于开始时间，日期不能晚于2100-01-01。",
        "The end must follow the start, no later than 2100-01-01.",
    )
    "gap" -> m.t(
        "这个当地时间因夏令时调整不存在，请选择另一个时间。",
        "This local time does not exist because clocks change. Choose another time.",
    )
    "overlap" -> m.t(
        "这个当地时间出现两次，请选择对应的时差。",
        "This local time occurs twice. Choose the intended offset.",
    )
    "invalid" -> m.t(
        "请填写有效日期、24小时制时间并选择时区。",
        "Enter a valid date, 24-hour time and time zone.",
    )
    "text" -> m.t(
        "请填写标题（最多100字），简介最多2000字，地点最多1000字。",
        "Enter a title up to 100 characters. Description: 2000; location: 1000.",
    )
    "channel" -> m.t(
        "请选择有权限的语音频道。",
        "Choose an available voice channel.",
    )
    "location" -> m.t(
        "外部活动需要地点和结束时间。",
        "External events need a location and end time.",
    )
    else -> ""
}

/** 新建与编辑活动共用的编辑器。 */
@Composable
internal fun CommunityEventEditor(
    m: InoriModel,
    state: CommunityEventsState,
    draft: EventDraft,
    pickCover: (suspend (Uri) -> String)? = null,
    back: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // These UI flags are keyed on the draft, so opening a different draft object resets them.
    // Keeping `validate` false until the first save press hides validation errors while the form
    // is still being filled in.
    var validate by remember(draft) { mutableStateOf(false) }
    var zoneQuery by remember(draft) { mutableStateOf("") }
    var zonePickerOpen by remember(draft) { mutableStateOf(false) }
    var pickerTarget by remember(draft) { mutableStateOf("") }
    val cover = draft.cover
    // Both revisions are captured at composition time, and `current()` compares them with the live
    // model values. A later navigation or access poll therefore makes callbacks that were started
    // earlier give up.
    val token = m.navigationRevision
    val accessRevision = m.pollAccessRevision
    val edit = rememberManagementEdit(m, draft to token)
    edit.upload = pickCover
    val context = LocalContext.current
    // 导航或权限在编辑期间变化后，旧的操作结果不再生效。
    fun current(): Boolean = edit.current() && token == m.navigationRevision &&
        accessRevision == m.pollAccessRevision && eventsAccessible(m, state.communityId)
    // A new event whose text was already saved, but whose cover is still unfinished, has an
    // acknowledgement. It counts as editing, which locks the kind chips and switches the
    // permission check to `state.editable`.
    val editing = draft.original != null || cover.acknowledged != null
    // Picks the permission that applies. Editing uses `state.editable`, a new external event uses
    // `canCreateExternal`, and a new voice event needs the selected channel to report `canCreate`.
    // Example: a new voice draft whose `channelId` matches no listed channel gives false, and the
    // warning further down appears.
    val canSave = if (editing) {
        state.editable
    } else if (draft.kind == "external") {
        state.canCreateExternal
    } else {
        state.channels.any { it.id() == draft.channelId && it.optBoolean("canCreate") }
    }
    // An active event locks kind, channel, location, zone and start fields, but the end fields
    // below still follow `canEditForm` alone.
    val fixed = draft.status == "active"
    val idle = !state.busy && !cover.busy
    // Once the event text is acknowledged by the server, the form fields freeze and only the cover
    // work remains editable.
    val canEditForm = idle && cover.acknowledged == null
    // Recomputed on every recomposition, so the save button's enabled state and label track each
    // keystroke.
    val localError = draft.error()
    Column(
        Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (editing) m.t("编辑活动", "Edit event") else m.t("新建活动", "Create event"),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            m.t(
                "以所选时区的当地时间安排；每位成员可查看自己时区的时间。",
                "Schedule in the selected local time zone. Members also see their own local time.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // The 100-character cut matches the title limit named in the "text" error message;
        // description and location are cut to 2000 and 1000 the same way.
        OutlinedTextField(
            draft.title,
            { draft.title = it.take(100) },
            Modifier.fillMaxWidth(),
            enabled = canEditForm,
            label = { Text(m.t("活动名称", "Event title")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
            singleLine = true,
        )
        OutlinedTextField(
            draft.description,
            { draft.description = it.take(2000) },
            Modifier.fillMaxWidth(),
            enabled = canEditForm,
            label = { Text(m.t("活动简介", "Description")) },
            maxLines = 6,
            minLines = 2,
        )
        // The cover editor is enabled only when idle with save permission. It receives `current`
        // so that it can discard its own stale asynchronous results.
        EventCoverEditor(
            m,
            draft,
            idle && canSave,
            ::current,
        )
        // The first matching case wins: a required review with changed server text, then a body
        // resubmission, otherwise a note that only the cover is left.
        if (cover.acknowledged != null) {
            Text(
                when {
                    cover.reviewRequired && cover.bodyChanged -> m.t(
                        "服务器正文发生变化，请在下方核对后选择。",
                        "Server text changed. Review it below before choosing.",
                    )
                    cover.resubmitBody -> m.t(
                        "将重新保存你的正文，再保存封面。",
                        "Your text will be saved again before the cover.",
                    )
                    else -> m.t(
                        "活动正文已保存，下面只处理尚未完成的封面修改。",
                        "Event text is saved. Finish the remaining cover change below.",
                    )
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Kind can be switched only for a new, non-active draft. `convertKind` also receives the
        // state, which it can use when moving between voice and external fields.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("voice", "external").forEach { kind ->
                FilterChip(
                    selected = draft.kind == kind,
                    onClick = { draft.convertKind(kind, state) },
                    label = {
                        Text(
                            if (kind == "voice") {
                                m.t("语音活动", "Voice event")
                            } else {
                                m.t("外部活动", "External event")
                            },
                        )
                    },
                    enabled = canEditForm && !fixed && !editing,
                )
            }
        }
        if (draft.kind == "voice") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lists channels the user can create in or manage, plus the draft's current
                // channel even without rights. An existing event's channel stays visible, but its
                // chip is disabled.
                state.channels.filter {
                    it.optBoolean("canCreate") ||
                        it.optBoolean("canManage") ||
                        it.id() == draft.channelId
                }.forEach { channel ->
                    FilterChip(
                        selected = draft.channelId == channel.id(),
                        onClick = { draft.channelId = channel.id() },
                        label = { ChannelLabel(channel) },
                        enabled = canEditForm && !fixed && (
                            channel.optBoolean("canCreate") ||
                                channel.optBoolean("canManage")
                        ),
                    )
                }
            }
        } else {
            OutlinedTextField(
                draft.location,
                { draft.location = it.take(1000) },
                Modifier.fillMaxWidth(),
                enabled = canEditForm && !fixed,
                label = { Text(m.t("地点或链接", "Location or link")) },
                maxLines = 4,
            )
        }
        // Toggles the inline zone list and drops keyboard focus, so the IME does not cover the
        // list.
        OutlinedButton(
            {
                zonePickerOpen = !zonePickerOpen
                focusManager.clearFocus()
            },
            Modifier.fillMaxWidth(),
            enabled = canEditForm && !fixed,
        ) {
            Text("${m.t("时区", "Time zone")} · ${draft.zone}", Modifier.weight(1f))
            Icon(InoriIcons.expandMore, null)
        }
        if (zonePickerOpen) {
            OutlinedTextField(
                zoneQuery,
                { zoneQuery = it },
                Modifier.fillMaxWidth(),
                label = { Text(m.t("搜索时区", "Find time zone")) },
                singleLine = true,
            )
            // Common zones come first, then all zones sorted. `distinct` keeps the first copy, so
            // a query of "new_york" shows America/New_York once, near the top. The
            // case-insensitive filter result is capped at 30 entries and recomputed only when the
            // query changes.
            val zones = remember(zoneQuery) {
                (listOf(ZoneId.systemDefault().id, "UTC", "Asia/Shanghai", "Asia/Tokyo", "America/New_York") +
                    ZoneId.getAvailableZoneIds().sorted()).distinct()
                    .filter { it.contains(zoneQuery, ignoreCase = true) }
                    .take(30)
            }
            Column(
                Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()),
            ) {
                zones.forEach { zone ->
                    TextButton(
                        {
                            // Choosing a zone clears both offset choices, because an offset index
                            // refers to the candidate offsets of the old zone and time.
                            draft.zone = zone
                            draft.startOffset = null
                            draft.endOffset = null
                            zonePickerOpen = false
                            focusManager.clearFocus()
                        },
                        Modifier.fillMaxWidth(),
                    ) { Text(zone) }
                }
                if (zones.isEmpty()) Text(m.t("没有匹配时区", "No matching time zones"))
            }
        }
        // Editing the start date or time clears `startOffset`, because a stored overlap index may
        // not apply to the new wall time.
        EventTimeFields(
            m,
            m.t("开始", "Start"),
            draft.startDate,
            draft.startTime,
            canEditForm && !fixed,
            { draft.startDate = it; draft.startOffset = null },
            { draft.startTime = it; draft.startOffset = null },
            { pickerTarget = "start" },
        )
        // Shows offset chips only when the start wall time is ambiguous in the chosen zone.
        OffsetChoices(
            m,
            draft.startDate,
            draft.startTime,
            draft.zone,
            draft.startOffset,
            canEditForm && !fixed,
            { draft.startOffset = it },
        )
        // The whole row handles the toggle and the checkbox has no click handler of its own, which
        // gives one large touch target. Toggling is enabled only for voice drafts.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = draft.hasEnd,
                    enabled = canEditForm && draft.kind == "voice",
                    role = Role.Checkbox,
                    onValueChange = { draft.hasEnd = it },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                draft.hasEnd,
                null,
                enabled = canEditForm && draft.kind == "voice",
            )
            Text(m.t("设置结束时间", "Set an end time"))
        }
        // End fields use `canEditForm` without the `fixed` check, so an active event can still
        // change its end.
        if (draft.hasEnd) {
            EventTimeFields(
                m,
                m.t("结束", "End"),
                draft.endDate,
                draft.endTime,
                canEditForm,
                { draft.endDate = it; draft.endOffset = null },
                { draft.endTime = it; draft.endOffset = null },
                { pickerTarget = "end" },
            )
            OffsetChoices(
                m,
                draft.endDate,
                draft.endTime,
                draft.zone,
                draft.endOffset,
                canEditForm,
                { draft.endOffset = it },
            )
        }
        Text(
            m.t(
                "主持人手动开始活动，不会自动加入语音。错过开始8小时或超过结束时间的未开始活动将取消；进行中的活动在结束时间完成。",
                "The host starts the event; nobody joins voice automatically. An unstarted event is canceled after an 8-hour missed-start window or its end time. Active events finish at their end time.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        if (fixed) {
            Text(
                m.t(
                    "活动进行中：类型、地点和开始时间不可修改。",
                    "This event is active: type, location and start time cannot change.",
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!canSave) {
            Text(
                m.t(
                    "当前没有保存此活动的权限，请返回刷新。",
                    "You cannot save this event now. Go back and refresh.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Local validation errors appear only after a save press has set `validate`.
        if (validate && localError != null) {
            Text(eventDraftError(m, localError), color = MaterialTheme.colorScheme.error)
        }
        // The generic save-failure text is suppressed while a cover error is showing, so that only
        // one error explains the state.
        if (state.failed && cover.error.isEmpty()) {
            Text(
                if (state.conflict) {
                    m.t(
                        "活动已被修改。你的输入已保留，请先核对最新内容。",
                        "The event changed. Your draft is kept; review the latest version first.",
                    )
                } else {
                    m.t(
                        "未能确认活动是否保存。草稿已保留，请先查看活动列表。",
                        "Saving the event was not confirmed. Your draft is kept; check the event list before submitting again.",
                    )
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The conflict panel stays hidden during a cover review, which shows its own server
        // version. `rebase` runs before `acknowledgeConflict`, so the draft is moved onto the
        // latest version before the conflict flag is cleared.
        if (state.conflict && !cover.reviewRequired) {
            state.selected?.let { latest ->
                Text(m.t("最新内容", "Latest version"), style = MaterialTheme.typography.titleSmall)
                EventDetailsText(m, latest)
                TextButton(
                    {
                        draft.rebase(latest)
                        state.acknowledgeConflict()
                    },
                    enabled = canEditForm && state.editable,
                ) {
                    Text(
                        m.t(
                            "保留我的输入，使用最新版本重试",
                            "Keep my draft and retry against this version",
                        ),
                    )
                }
            }
        }
        // One progress bar covers both the event save and the cover work.
        if (state.busy || cover.busy) BusyBar(Modifier.fillMaxWidth())
        // "permission" and "upload" have specific texts. Any other non-empty cover error is
        // treated as an unconfirmed save that needs a look at the server version.
        if (cover.error.isNotEmpty()) {
            Text(
                when (cover.error) {
                    "permission" -> m.t(
                        "现在无法更改封面，请返回刷新权限。",
                        "The cover cannot be changed now. Go back and refresh permissions.",
                    )
                    "upload" -> m.t(
                        "封面上传失败，正文和已选图片已保留，请重试。",
                        "Cover upload failed. Saved text and your selected image are kept; retry.",
                    )
                    else -> m.t(
                        "无法确认这次保存结果，请先核对服务器当前内容。",
                        "The save could not be confirmed. Review the current server version first.",
                    )
                },
                color = MaterialTheme.colorScheme.error,
            )
        }
        // While a cover review is pending without a loaded server version, the only action is to
        // reload it with the captured token and access revision.
        if (cover.reviewRequired) {
            val review = cover.review
            if (review == null) {
                TextButton(
                    {
                        scope.launch {
                            refreshCoverReview(
                                cover,
                                state,
                                edit,
                                token,
                                m,
                                accessRevision,
                            )
                        }
                    },
                    enabled = idle,
                ) { Text(m.t("重试读取当前版本", "Retry loading current version")) }
            } else {
                Text(
                    m.t("服务器当前版本", "Current server version"),
                    style = MaterialTheme.typography.titleMedium,
                )
                EventDetailsText(m, review)
                if (cover.bodyChanged) {
                    Text(
                        m.t(
                            "活动正文也发生了变化，请明确选择要保留的正文。",
                            "The event text also changed. Choose which text to keep.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Both choices resolve the cover review. The first argument is true to keep the
                // local text and false to take the server text. The screen closes only if the
                // state reports done afterward.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        {
                            scope.launch {
                                resolveCover(
                                    true,
                                    cover,
                                    draft,
                                    state,
                                    review,
                                    edit,
                                    token,
                                    m,
                                    accessRevision,
                                )
                                if (state.done) back()
                            }
                        },
                        enabled = idle && state.editable,
                    ) { Text(m.t("保留我的活动正文", "Keep my event text")) }
                    TextButton(
                        {
                            scope.launch {
                                resolveCover(
                                    false,
                                    cover,
                                    draft,
                                    state,
                                    review,
                                    edit,
                                    token,
                                    m,
                                    accessRevision,
                                )
                                if (state.done) back()
                            }
                        },
                        enabled = idle && state.editable,
                    ) { Text(m.t("采用A端最新活动正文", "Use the latest A-client event text")) }
                }
            }
        }
        // The order of these branches matters. Stale screens and pending cover work are filtered
        // first, then removal, then date problems, then the acknowledged, staged and plain saves.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                {
                    validate = true
                    val error = draft.error()
                    when {
                        !current() -> Unit
                        // While the cover is busy or awaiting review, a press does nothing except
                        // turn on validation messages.
                        cover.busy || cover.reviewRequired -> Unit
                        // Deletes the cover first and passes the event save as the follow-up step,
                        // then closes if the state ended up done.
                        draft.removeCover -> scope.launch {
                            deleteCover(draft, cover, edit, token, m, accessRevision) {
                                eventSave(draft, state, edit, token, m, accessRevision)
                            }
                            if (state.done) back()
                        }
                        // A non-active draft whose start is in the past, or in a clock gap, is not
                        // sent. The draft is handed to `refreshDraft`, matching the "Reselect"
                        // label.
                        draft.status != "active" && (error == "past" || error == "gap") ->
                            state.refreshDraft?.invoke(draft)
                        // With the event text already acknowledged, the stored sequence decides
                        // the remaining step. It either resubmits the body through the state, or
                        // marks a completed cover as done, or runs the staged-cover finish below.
                        cover.acknowledged != null -> when (cover.sequence) {
                            EventCoverSequence.ResubmitBody -> state.saveChangesFromReview()
                            EventCoverSequence.Complete -> {
                                state.selected?.let { cover.completed(it) }
                                state.done = true
                            }
                            else -> scope.launch {
                                // Consumes the staged payload, reveals the acknowledged event,
                                // loads its cover metadata and then the image. `current()` is
                                // checked after each suspending step. A load failure with HTTP 403
                                // is reported as a permission problem, and other failures as a
                                // plain stage failure.
                                EventCoverPayload.consumeStaged()
                                    .fold({
                                        cover.acknowledged?.let { acknowledged ->
                                            revealAcknowledged(
                                                edit,
                                                token,
                                                m,
                                                accessRevision,
                                            )?.let { revealed ->
                                                cover.completed(revealed)
                                                loadEventCover(revealed).fold(
                                                    { snapshot ->
                                                        if (current()) {
                                                            val key = loadEventCoverImage(
                                                                context,
                                                                snapshot,
                                                            )
                                                            if (current()) {
                                                                cover.finishStage(
                                                                    snapshot,
                                                                    key,
                                                                    false,
                                                                )
                                                            }
                                                        }
                                                    },
                                                    { load ->
                                                        if (current()) {
                                                            cover.finishStage(
                                                                null,
                                                                null,
                                                                load is UploadFailure &&
                                                                    load.status == 403,
                                                            )
                                                        }
                                                    },
                                                )
                                            }
                                            Unit
                                        }
                                    }, {
                                        // Consuming the staged payload failed, so the save is
                                        // failed, flagged as a permission issue only for a 403
                                        // error.
                                        if (current()) {
                                            cover.failSave(it is UploadFailure && it.status == 403)
                                        }
                                    })
                            }
                        }
                        // Before saving with a staged cover, the selected image is compared with
                        // the staged one and its fingerprint. If the comparison itself fails, the
                        // save stops with a prepare failure.
                        cover.staged != null -> scope.launch {
                            cover.sequence = EventCoverSequence.SaveBody
                            val unchanged = EventCoverPayload.compare(
                                context,
                                cover.selected,
                                cover.staged,
                                cover.fingerprint,
                            ).getOrElse {
                                if (current()) cover.failSave(false, prepare = true)
                                return@launch
                            }
                            // An image that differs while a fingerprint exists means the selection
                            // changed after an upload was prepared. The save stops so the
                            // mismatched upload is not attached.
                            if (!unchanged && cover.fingerprint != null) {
                                if (current()) {
                                    cover.failSave(
                                        permissionIssue = false,
                                        changedAfterUpload = true,
                                    )
                                }
                                return@launch
                            }
                            // Example: when unchanged is true the selected image is sent. When
                            // unchanged is false and no fingerprint exists the staged image is
                            // sent, and the fingerprint is cleared.
                            val image = if (unchanged) cover.selected else cover.staged
                            cover.savingBody(image != null)
                            if (!unchanged) cover.fingerprint = null
                            eventSave(
                                draft,
                                state,
                                edit,
                                token,
                                m,
                                accessRevision,
                                image,
                                cover.firstBody,
                            )
                            if (state.done) back()
                        }
                        else -> scope.launch {
                            // Plain save with no cover work; the editor closes if the state
                            // reports done.
                            eventSave(draft, state, edit, token, m, accessRevision)
                            if (state.done) back()
                        }
                    }
                },
                enabled = idle && (
                    cover.reviewRequired || draft.removeCover ||
                        cover.stage != EventCoverStage.Previewing || (
                            canSave && localError == null &&
                                (state.selected == null || state.editable)
                            )
                    ),
            ) {
                // The label follows a fixed precedence: an upload retry first, then removal,
                // review, date reselection, other cover errors, cover-only save, previewing
                // states, a staged cover, and finally draft or event save.
                Text(
                    when {
                        cover.error == "upload" -> m.t("重试封面上传", "Retry cover upload")
                        cover.acknowledged == null && draft.removeCover ->
                            m.t("移除封面", "Remove cover")
                        cover.reviewRequired -> m.t("保存所选封面", "Save selected cover")
                        localError == "past" || localError == "gap" -> m.t("重新选择", "Reselect")
                        cover.error.isNotEmpty() -> m.t("重新检查活动", "Check event again")
                        cover.acknowledged != null -> m.t("保存封面", "Save cover")
                        cover.stage == EventCoverStage.Previewing -> when {
                            cover.prepared -> m.t("使用所选封面保存", "Save with selected cover")
                            cover.keepExisting -> m.t("保存封面", "Save cover")
                            else -> m.t("移除封面", "Remove cover")
                        }
                        cover.staged != null -> m.t("保存活动和所选封面", "Save event and selected cover")
                        draft.original == null -> m.t("保存草稿", "Save draft")
                        else -> m.t("保存活动", "Save event")
                    },
                )
            }
            TextButton(back, enabled = idle) { Text(m.t("放弃更改", "Discard changes")) }
        }
    }
    // `pickerTarget` holds "start" or "end" while the date dialog is open. Choosing writes that
    // date, clears its overlap offset and closes the dialog.
    if (pickerTarget.isNotEmpty()) {
        EventDateDialog(
            m,
            if (pickerTarget == "start") draft.startDate else draft.endDate,
            { pickerTarget = "" },
        ) {
            if (pickerTarget == "start") {
                draft.startDate = it
                draft.startOffset = null
            } else {
                draft.endDate = it
                draft.endOffset = null
            }
            pickerTarget = ""
        }
    }
}

/**
 * Date dialog with free text entry. Choose is enabled only for a parsable `eventDateFormat` date
 * from 1970-01-01 to 2100-01-01 inclusive, and the dialog also offers today and tomorrow
 * shortcuts.
 */
@Composable
private fun EventDateDialog(
    m: InoriModel,
    selected: String,
    dismiss: () -> Unit,
    choose: (String) -> Unit,
) {
    // Restarts from the caller's date whenever the dialog opens with a different selected value.
    var value by remember(selected) { mutableStateOf(selected) }
    // Parse failure and out-of-range dates both become null. Example: "2100-01-02" parses but is
    // rejected, so the field shows an error and Choose stays disabled.
    val parsed = runCatching { LocalDate.parse(value, eventDateFormat) }.getOrNull()
        ?.takeIf { it >= LocalDate.of(1970, 1, 1) && it <= LocalDate.of(2100, 1, 1) }
    FixedConfirmationDialog(
        m.t("选择日期", "Choose date"),
        dismiss,
        {
            TextButton(
                { parsed?.let { choose(value) } },
                enabled = parsed != null,
            ) { Text(m.t("选择", "Choose")) }
        },
    ) {
        OutlinedTextField(
            value,
            { value = it.take(10) },
            Modifier.fillMaxWidth(),
            label = { Text(m.t("日期", "Date")) },
            isError = parsed == null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { parsed?.let { choose(value) } }),
            supportingText = { Text("YYYY-MM-DD") },
            singleLine = true,
        )
        // The weekday name follows the model's language flag, giving a quick check on the typed
        // date.
        parsed?.let {
            Text(
                it.dayOfWeek.getDisplayName(
                    TextStyle.FULL,
                    if (m.english) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE,
                ),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // `LocalDate.now()` reads the device's default zone, not the draft's zone, so "today"
            // is the device's local day.
            val today = LocalDate.now()
            listOf(
                m.t("今天", "Today") to today,
                m.t("明天", "Tomorrow") to today.plusDays(1),
            ).forEach { (text, date) ->
                AssistChip({ value = date.format(eventDateFormat) }, { Text(text) })
            }
        }
    }
}

/**
 * Paired text fields for one date and time. They only truncate input, to 10 and 5 characters, and
 * do no validation. The trailing icon opens the date dialog through `pick`.
 */
@Composable
private fun EventTimeFields(
    m: InoriModel,
    label: String,
    date: String,
    time: String,
    enabled: Boolean,
    dateChange: (String) -> Unit,
    timeChange: (String) -> Unit,
    pick: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    OutlinedTextField(
        date,
        { dateChange(it.take(10)) },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("$label · ${m.t("日期", "date")}") },
        trailingIcon = {
            IconButton(pick, enabled = enabled) {
                Icon(
                    InoriIcons.schedule,
                    m.t("选择${label}时间", "Choose $label date"),
                )
            }
        },
        supportingText = { Text("YYYY-MM-DD") },
        singleLine = true,
    )
    OutlinedTextField(
        time,
        { timeChange(it.take(5)) },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("$label · ${m.t("时间", "time")}") },
        supportingText = { Text(m.t("24小时制 · HH:mm", "24-hour time · HH:mm")) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(
            onNext = { focusManager.moveFocus(FocusDirection.Next) },
        ),
        singleLine = true,
    )
}

/**
 * Resolves the wall time in the zone with `eventWallTime`, and shows chips only when more than one
 * offset is possible. The chosen chip's index is passed to `choose`, and nothing is shown for a
 * single offset or none.
 */
@Composable
private fun OffsetChoices(
    m: InoriModel,
    date: String,
    time: String,
    zone: String,
    selected: Int?,
    enabled: Boolean,
    choose: (Int) -> Unit,
) {
    val wall = eventWallTime(date, time, zone, selected)
    if (wall.offsets.size > 1) {
        Text(
            m.t("此时间出现两次，请选择：", "This time occurs twice. Choose:"),
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips are matched to the stored choice by index, so the index only has meaning
            // together with the date, time and zone it was chosen for.
            wall.offsets.forEachIndexed { index, offset ->
                FilterChip(
                    selected = selected == index,
                    onClick = { choose(index) },
                    label = {
                        Text(
                            "${eventLabel(index, m)} · " +
                                "UTC${offset.formatOffset()}",
                        )
                    },
                    enabled = enabled,
                )
            }
        }
    }
}
