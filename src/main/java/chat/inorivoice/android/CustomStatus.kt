/*
 * Derives a user's visible custom status from the user's JSON and lets the signed-in user edit it
 * in a dialog. customStatusText builds the string and drops it once expiresAt has passed, and
 * currentCustomStatus adds a timer so the shown text clears itself at expiry. CustomStatusEntry
 * shows an action row with the current status and opens CustomStatusEditor. The editor keys
 * CustomStatusFields to a collection surface, and the fields hold the draft text, emoji and
 * expiration. The fields save through model.saveCustomStatus from a coroutine, while a busy flag
 * blocks further edits.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Returns the emoji and text joined by one space, skipping blank parts. It returns an empty string
 * when there is no customStatus object or when expiresAt is at or before now. Example: emoji "A",
 * text "away" and no expiresAt give "A away". Emoji "A" and blank text give "A". An expiresAt
 * equal to now gives "" because the comparison is inclusive.
 */
internal fun customStatusText(user: JSONObject, now: Long = System.currentTimeMillis()): String {
    val custom = user.optJSONObject("customStatus") ?: return ""
    if (!custom.isNull("expiresAt") && custom.optLong("expiresAt") <= now) return ""
    return listOf(custom.s("emoji"), custom.s("text")).filter { it.isNotBlank() }.joinToString(" ")
}

/**
 * Evaluates customStatusText against a remembered clock value, not the live time, so the result
 * changes only when that state is rewritten or the inputs change. The clock and the effect below
 * both key on the user id and the serialized status, so a new status resets the clock and restarts
 * the timer.
 */
@Composable
internal fun currentCustomStatus(user: JSONObject): String {
    val custom = user.optJSONObject("customStatus")
    val expiresAt = custom?.takeUnless { it.isNull("expiresAt") }?.optLong("expiresAt")
    val userId = user.id()
    // The whole status object as a string is the key, so a change to any field counts as a new
    // status, not only a change to expiresAt.
    val customName = custom?.toString()
    val now = remember(userId, customName) { mutableLongStateOf(System.currentTimeMillis()) }
    // Recompute once the status expires.
    LaunchedEffect(userId, customName) {
        // Sleeps until one millisecond past expiry, then writes the real time into the state; the
        // inclusive expiry check then yields an empty string on recomposition. Example: expiry
        // 10_000 and now 9_500 wait 501 ms. An absent or already passed expiry starts no timer.
        val expiry = expiresAt
        if (expiry != null && expiry > now.longValue) {
            delay(expiry - now.longValue + 1)
            now.longValue = System.currentTimeMillis()
        }
    }
    return customStatusText(user, now.longValue)
}

/**
 * Keying on the surface means that whenever a different surface is returned, every remembered
 * draft value and the busy flag start over.
 */
@Composable
internal fun CustomStatusEditor(m: InoriModel, close: () -> Unit) {
    val ownId = m.ownId
    val collectionSurface = rememberMessageCollectionSurface(m, ownId)
    key(collectionSurface) { CustomStatusFields(m, collectionSurface, close) }
}

@Composable
private fun CustomStatusFields(
    model: InoriModel,
    collectionSurface: MessageCollectionSurface,
    close: () -> Unit,
) {
    // Read once on first composition, so later changes to the stored status do not refresh the
    // form. The save logic and the expiration title compare against this snapshot.
    val existing = remember { model.user(model.ownId).optJSONObject("customStatus") }
    var text by remember { mutableStateOf(existing?.s("text").orEmpty()) }
    var emoji by remember { mutableStateOf(existing?.s("emoji").orEmpty()) }
    // A new status defaults to 1_440 minutes and is marked changed so that this default is sent.
    // An existing status starts with null minutes, marked unchanged, so saving keeps its stored
    // expiry.
    var expiresInMinutes by remember { mutableStateOf<Int?>(if (existing == null) 1_440 else null) }
    var expirationChanged by remember { mutableStateOf(existing == null) }
    var picking by remember { mutableStateOf(false) }
    val expirationFocus = remember { FocusRequester() }
    var expirationFocused by remember { mutableStateOf(false) }
    // Set only when the expiration button had focus as the picker opened, so focus is restored
    // only when it was there before.
    var restoreExpirationFocus by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Ignored while a save runs, while the surface is not current, or when the model lacks
    // support. With clear set, empty text and emoji are sent, but the expiry is still computed as
    // usual.
    fun save(clear: Boolean = false) {
        if (!collectionSurface.current() || busy || !model.customStatusSupported) return
        busy = true
        failed = false
        val saveText = if (clear) "" else text
        val saveEmoji = if (clear) "" else emoji
        // A changed expiration becomes an absolute time from the chosen minutes, and null minutes
        // mean no expiry. An unchanged one keeps the stored expiresAt only while it is still in
        // the future. Example: 60 minutes picked at time T give T + 3_600_000.
        val expiry = when {
            expirationChanged -> expiresInMinutes
                ?.let { System.currentTimeMillis() + it * 60_000L }
            existing != null && !existing.isNull("expiresAt") ->
                existing.optLong("expiresAt").takeIf { it > System.currentTimeMillis() }
            else -> null
        }
        scope.launch {
            try {
                // The current check is passed as a function reference. Results are applied only if
                // the surface is still current afterwards, so a replaced dialog is neither closed
                // nor marked failed.
                val saved = model.saveCustomStatus(saveText, saveEmoji, expiry, collectionSurface::current)
                if (collectionSurface.current()) {
                    if (saved) {
                        collectionSurface.dismiss(close)
                    } else {
                        failed = true
                    }
                }
            } finally {
                // Clearing busy in finally unlocks the form even when the save throws, but only
                // while the surface is still current.
                if (collectionSurface.current()) {
                    busy = false
                }
            }
        }
    }

    // Outside dismissal is ignored while busy, so the dialog stays open until the pending save
    // finishes.
    FixedSurfaceDialog(onDismissRequest = { if (!busy) collectionSurface.dismiss(close) }) {
        // Give focus back to the expiration button after the picker closes.
        LaunchedEffect(picking) {
            // Runs each time picking flips. The flag is cleared before focus is requested, so a
            // later close does not pull focus again.
            if (!picking && restoreExpirationFocus && collectionSurface.current() && !busy) {
                restoreExpirationFocus = false
                expirationFocus.requestFocus()
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(model.t("自定义状态", "Custom status"), style = MaterialTheme.typography.titleLarge)
            // The emoji is cut to 32 characters and the text below to 128, and the counter under
            // the text shows that 128 limit.
            OutlinedTextField(
                value = emoji,
                onValueChange = { if (collectionSurface.current() && !busy) emoji = it.take(32) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(model.t("表情符号", "Emoji")) },
                singleLine = true,
            )
            OutlinedTextField(
                value = text,
                onValueChange = { if (collectionSurface.current() && !busy) text = it.take(128) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(model.t("状态消息", "Custom status message")) },
                singleLine = true,
            )
            // String.length counts UTF-16 units, the same unit that take(128) cuts by, so the
            // counter never shows more than 128.
            Text("${text.length}/128", style = MaterialTheme.typography.bodySmall)
            Box {
                OutlinedButton(
                    onClick = {
                        if (collectionSurface.current() && !busy) {
                            restoreExpirationFocus = expirationFocused
                            picking = true
                        }
                    },
                    modifier = Modifier
                        .focusRequester(expirationFocus)
                        .onFocusChanged { expirationFocused = it.isFocused },
                    enabled = !busy,
                ) {
                    // The label is built from the original snapshot together with the draft
                    // minutes and the changed flag.
                    Text(
                        customStatusExpirationTitle(
                            original = existing,
                            t = model::t,
                            expirationChanged = expirationChanged,
                            expiresInMinutes = expiresInMinutes,
                        ),
                    )
                }
                if (picking) {
                    FixedSurfaceDialog(onDismissRequest = {
                        if (collectionSurface.current() && !busy) picking = false
                    }) {
                        // Selecting sets the minutes and marks them changed, so the next save
                        // builds a fresh expiry. Closing leaves both untouched.
                        CustomStatusExpirationPicker(
                            collectionSurface = collectionSurface,
                            restoreFocus = restoreExpirationFocus,
                            model = model,
                            busy = busy,
                            selectedExpirationMinutes = expiresInMinutes,
                            expirationChanged = expirationChanged,
                            close = { picking = false },
                            select = { minutes ->
                                if (collectionSurface.current() && !busy) {
                                    expiresInMinutes = minutes
                                    expirationChanged = true
                                    picking = false
                                }
                            },
                        )
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { save() }, enabled = !busy) {
                    Text(model.t("保存", "Save"))
                }
                // Clear uses the same save path, so on success it also dismisses the dialog.
                OutlinedButton(onClick = { save(clear = true) }, enabled = !busy) {
                    Text(model.t("清除", "Clear"))
                }
                TextButton(onClick = { if (!busy) collectionSurface.dismiss(close) }, enabled = !busy) {
                    Text(model.t("取消", "Cancel"))
                }
            }
            if (failed) Text(model.t("状态未保存，请重试", "Status was not saved. Please retry."), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * The editing flag and the rendered subtree both restart when the collection surface changes, so
 * an open editor closes then.
 */
@Composable
internal fun CustomStatusEntry(m: InoriModel) {
    val collectionSurface = rememberMessageCollectionSurface(m, m.ownId)
    var editing by remember(collectionSurface) { mutableStateOf(false) }
    key(collectionSurface) {
        if (m.customStatusSupported) {
            ActionRow(InoriIcons.edit, m.t("自定义状态", "Custom status")) {
                if (collectionSurface.current()) editing = true
            }
            currentCustomStatus(m.user(m.ownId)).takeIf(String::isNotEmpty)?.let { status ->
                Text(status, modifier = Modifier.padding(horizontal = 16.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The editor is also hidden when support is gone, even if editing is still true.
        if (editing && m.customStatusSupported) {
            CustomStatusEditor(m) { if (collectionSurface.current()) editing = false }
        }
    }
}
