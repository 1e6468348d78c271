/*
 * Shows a dialog for setting, changing or cancelling the reminder on one message. Both the preset
 * buttons and the custom date and time form end in update. It checks the 30-day window, marks the
 * sheet as submitting and calls m.setBookmarkReminder in a coroutine. Local state is keyed to the
 * surface from rememberMessageCollectionSurface, and each step after the await checks
 * surface.current() first, so a result arriving for a surface that is no longer current changes
 * nothing. The busy flag joins the local submitting flag with the model's pending set, which keeps
 * controls and dismissal locked while any save for this message is in flight.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BookmarkReminderSheet(m: InoriModel, messageId: Int, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val surface = rememberMessageCollectionSurface(m, messageId)
    // Keying on surface resets these flags whenever a new surface is produced, so one message's
    // error or progress state never carries over to another.
    val failed = remember(surface) { mutableStateOf(false) }
    val submitting = remember(surface) { mutableStateOf(false) }
    val custom = remember(surface) { mutableStateOf(false) }
    // Checking the model's pending set as well as submitting also locks the sheet while a save for
    // this message started elsewhere is still pending.
    val busy = submitting.value || m.bookmarks.pending.contains(messageId)
    val reminder = m.bookmarks.reminders[messageId]
    // The zone is read once, so the zone label and the local-to-instant conversion in saveCustom
    // always use the same rules.
    val zone = remember(surface) { java.time.ZoneId.systemDefault() }
    // Prefills the form from the existing reminder, or from one hour ahead (3_600_000 ms) when
    // there is none.
    val current = remember(surface) {
        java.time.Instant.ofEpochMilli(
            reminder?.remindAt ?: (System.currentTimeMillis() + 3_600_000L),
        ).atZone(zone)
    }
    val inputError = remember(surface) { mutableStateOf("") }
    val date = remember(surface) { mutableStateOf(current.toLocalDate().toString()) }
    val clock = remember(surface) {
        mutableStateOf(
            current.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")),
        )
    }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // A null value means cancel the reminder and skips the range check; any other value is an
    // epoch-millisecond time.
    fun update(at: Long?) {
        // Refuses a second submission while one is running, and refuses any call once the surface
        // is no longer current.
        if (!surface.current() || submitting.value || m.bookmarks.pending.contains(messageId)) return
        val now = System.currentTimeMillis()
        // The time is accepted only when it is strictly after now and at most now plus
        // 2,592,000,000 ms (30 days). The 30L keeps the product a Long. A time exactly equal to
        // now is rejected.
        if (at != null && (at <= now || at > now + 30L * 24 * 60 * 60 * 1000)) {
            inputError.value = m.t(
                "请选择未来 30 天内的时间。",
                "Choose a time within the next 30 days.",
            )
            return
        }
        inputError.value = ""
        // Focus is cleared and the keyboard hidden before the async save starts.
        focus.clearFocus()
        keyboard?.hide()
        submitting.value = true
        failed.value = false
        scope.launch {
            try {
                val saved = m.setBookmarkReminder(messageId, at) { surface.current() }
                if (surface.current()) {
                    // The sheet closes only on a successful save; a false result leaves it open
                    // with the retry message.
                    if (saved) surface.dismiss(close) else failed.value = true
                }
            } finally {
                // Because this sits in finally, submitting is reset even if the save throws, but
                // only while the surface is still current.
                if (surface.current()) submitting.value = false
            }
        }
    }
    fun saveCustom() {
        if (!surface.current() || busy) return
        try {
            // The regexes enforce exact digit widths before parsing, so input such as 9:05 or
            // 09:05:00 is rejected. Any require or parse failure lands in the catch below.
            require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(date.value))
            require(Regex("[0-9]{2}:[0-9]{2}").matches(clock.value))
            val local = java.time.LocalDateTime.of(
                java.time.LocalDate.parse(date.value),
                java.time.LocalTime.parse(clock.value),
            )
            // No valid offsets means a daylight-saving gap. Two offsets mean an overlap, which the
            // line below resolves by taking the first.
            val offs = zone.rules.getValidOffsets(local)
            if (offs.isEmpty()) {
                inputError.value = m.t(
                    "该本地时间因夏令时不存在，请选择其他时间。",
                    "This local time does not exist due to daylight saving time. Choose another time.",
                )
                return
            }
            // A repeated local time takes its first offset
            update(local.toInstant(offs.first()).toEpochMilli())
        } catch (_: Exception) {
            inputError.value = m.t(
                "请按 YYYY-MM-DD 和 HH:mm（24 小时制）输入有效日期与时间。",
                "Enter a valid date as YYYY-MM-DD and time as HH:mm (24-hour clock).",
            )
        }
    }

    // A request to dismiss the dialog is ignored while a save is submitting or pending.
    FixedSurfaceDialog({
        if (!submitting.value && !m.bookmarks.pending.contains(messageId)) surface.dismiss(close)
    }) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                if (reminder?.delivered == true) m.t("提醒已到期", "Reminder due")
                else m.t("稍后提醒我", "Remind me later"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                m.t("消息会保存在自己的收件箱中。", "The message is saved privately in your inbox."),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each preset is converted from minutes to a time after now. For example, 1_440 ×
            // 60_000 = 86,400,000 ms, which is 24 hours ahead, well inside the 30-day limit.
            listOf(
                5 to m.t("5 分钟", "5 minutes"),
                15 to m.t("15 分钟", "15 minutes"),
                60 to m.t("1 小时", "1 hour"),
                1_440 to m.t("明天此时", "Tomorrow at this time"),
            ).forEach { (mins, label) ->
                OutlinedButton(
                    { update(System.currentTimeMillis() + mins * 60_000L) },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(label) }
            }
            OutlinedButton(
                {
                    // This button toggles the custom form and clears any stale error message.
                    custom.value = !custom.value
                    inputError.value = ""
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(m.t("自定义时间", "Custom time")) }
            if (custom.value) {
                Text(
                    m.t("本地时区：", "Local time zone: ") + zone.id,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    m.t(
                        "最多提前 30 天；夏令时结束时重复的时间使用第一次。",
                        "Up to 30 days ahead. Repeated times when daylight saving ends use the first occurrence.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    date.value,
                    {
                        date.value = it
                        inputError.value = ""
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("YYYY-MM-DD") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                OutlinedTextField(
                    clock.value,
                    {
                        clock.value = it
                        inputError.value = ""
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("HH:mm") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { saveCustom() }),
                )
                Button(::saveCustom, Modifier.fillMaxWidth(), enabled = !busy) {
                    Text(m.t("保存", "Save"))
                }
            }
            if (inputError.value.isNotEmpty()) {
                Text(inputError.value, color = MaterialTheme.colorScheme.error)
            }
            // The cancel button appears only when a reminder exists for the message.
            if (reminder != null) {
                TextButton(
                    { update(null) },
                    Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(m.t("取消提醒", "Cancel reminder")) }
            }
            if (busy) BusyBar(Modifier.fillMaxWidth())
            // This message appears only after the model reported that the save did not succeed.
            if (failed.value) Text(
                m.t("提醒未保存，请重试", "Reminder was not saved. Please retry."),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(
                {
                    // This uses the same guard as the dialog's dismiss handler, so the sheet
                    // cannot close while a save is still unresolved.
                    if (!submitting.value && !m.bookmarks.pending.contains(messageId)) surface.dismiss(close)
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(m.t("关闭", "Close")) }
        }
    }
}
