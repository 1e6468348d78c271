/*
 * Shows a dialog that creates a standalone discussion thread in the current text channel and opens
 * it once created. The extension functions decide whether the channel qualifies. The composable
 * keeps the subject, request id and busy/failure state. submitStandaloneThread sends the
 * "threads.create" mutation in a coroutine. Every step re-checks current(), because the surface or
 * channel can change while the call is suspended. Success dismisses the surface and then opens the
 * returned message as a thread.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Edits that would exceed this are dropped whole, not truncated, so pasting 130 characters leaves
 * the field unchanged.
 */
private const val MAX_THREAD_SUBJECT_LENGTH = 120

private fun InoriModel.standaloneThreadChannel(): Boolean {
    val current = currentChannel() ?: return false
    // Only a literal true counts; a missing "features" object or key compares null == true and
    // yields false.
    val enabled = bootstrap
        .optJSONObject("features")
        ?.optBoolean("standaloneThreads") == true
    // Every condition must hold, so a DM, a private discussion, an already-open thread or a
    // non-TEXT channel each disables the form.
    return enabled &&
        page == "chat" &&
        thread == null &&
        current.s("type") == "TEXT" &&
        !isDirectMessage() &&
        current.optJSONObject("privateDiscussion") == null &&
        canViewMessageChannel(channel)
}

/**
 * current() uses only standaloneThreadChannel, so a posting restriction keeps the dialog open and
 * shows its text instead of closing it.
 */
fun InoriModel.canCreateStandaloneThread(): Boolean =
    standaloneThreadChannel() && postingRestriction() == null

// The form is only live while its surface is shown and the model still sits on the same standalone-thread channel.
private fun formCurrent(surface: MessageCollectionSurface, model: InoriModel, channel: Int): Boolean =
    surface.current() && model.channel == channel && model.standaloneThreadChannel()

@Composable
fun StandaloneThreadForm(m: InoriModel, close: () -> Unit) {
    // Captured once so later checks can detect the model switching to another channel.
    val channel = m.channel
    val surface = rememberMessageCollectionSurface(m, "create-thread:$channel", true)
    if (!formCurrent(surface, m, channel)) {
        // Closing from an effect avoids calling close during composition; keying on surface runs
        // it once per surface.
        LaunchedEffect(surface) { close() }
        return
    }
    var subject by rememberSaveable { mutableStateOf("") }
    // lastSubject and requestId are saveable, so a retry after recreation can reuse the earlier
    // request id.
    var lastSubject by rememberSaveable { mutableStateOf("") }
    var requestId by rememberSaveable { mutableStateOf("") }
    // Keyed on surface, so a new surface starts idle with no error.
    val busyState = remember(surface) { mutableStateOf(false) }
    val failure = remember(surface) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val trimmed = subject.trim()
    val restriction = m.postingRestriction()
    FixedConfirmationDialog(
        title = m.t("创建讨论串", "Create thread"),
        onDismissRequest = {
            if (!busyState.value) {
                // Dismissal is ignored while a request is in flight.
                surface.dismiss(close)
            }
        },
        actions = {
            TextButton(
                onClick = {
                    submitStandaloneThread(
                        subject = trimmed,
                        model = m,
                        scope = scope,
                        busy = busyState,
                        surface = surface,
                        channel = channel,
                        lastSubject = { lastSubject },
                        populateRequest = {
                            requestId = it
                            lastSubject = trimmed
                        },
                        requestId = { requestId },
                        failure = failure,
                        close = close,
                    )
                },
                enabled = !busyState.value && trimmed.isNotEmpty() && restriction == null,
            ) {
                Text(m.t("创建讨论串", "Create thread"))
            }
        },
        content = {
            OutlinedTextField(
                value = subject,
                onValueChange = { if (it.length <= MAX_THREAD_SUBJECT_LENGTH) subject = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busyState.value,
                label = { Text(m.t("讨论串标题", "Thread title")) },
                singleLine = true,
            )
            if (busyState.value) BusyBar(Modifier.fillMaxWidth())
            (restriction ?: failure.value).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics {
                    // Polite live region lets accessibility services announce the error when it
                    // appears.
                    liveRegion = LiveRegionMode.Polite
                })
            }
        },
    )
}

/**
 * Validates state, fixes a clientMessageId, marks busy, then runs the mutation in scope; busy and
 * failure are the caller's dialog state.
 */
internal fun submitStandaloneThread(
    subject: String,
    model: InoriModel,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    surface: MessageCollectionSurface,
    channel: Int,
    lastSubject: () -> String,
    populateRequest: (String) -> Unit,
    requestId: () -> String,
    failure: MutableState<String>,
    close: () -> Unit,
) {
    if (busy.value) return
    if (subject.isEmpty()) return
    // Repeated guards keep a stale or double tap from sending anything.
    if (!formCurrent(surface, model, channel) || !model.canCreateStandaloneThread()) return
    // A new client message id is generated only when the subject changed.
    if (subject != lastSubject() || requestId().isEmpty()) {
        // Example: submitting "Plans" twice after a failure sends the same id both times; changing
        // it to "Plans 2" gets a fresh id.
        populateRequest(UUID.randomUUID().toString())
    }
    // Read after populateRequest so it sees the id just stored.
    val request = requestId()
    busy.value = true
    failure.value = ""
    scope.launch {
        try {
            // The coroutine may start after state changed; returning here still runs finally,
            // which clears busy.
            if (!formCurrent(surface, model, channel) || !model.canCreateStandaloneThread()) return@launch
            val response = model.rpc.mutate(
                "threads.create",
                obj(
                    "channelId" to channel,
                    "content" to subject,
                    "clientMessageId" to request,
                ),
            )
            val payload = jo(response)
            // After the suspended call, a result for a departed surface is discarded.
            if (!formCurrent(surface, model, channel)) return@launch
            val message = payload.optJSONObject("message") ?: error("Required value was null.")
            val parent = payload.id("parentMessageId")
            // The created message must be its own thread parent in this channel; otherwise check
            // throws and the catch below reports it.
            check(
                message.id() > 0 &&
                    message.id() == parent &&
                    message.id("channelId") == channel
            )
            surface.dismiss {
                close()
                model.openThread(message)
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not shown as a failure.
            throw error
        } catch (error: Exception) {
            if (formCurrent(surface, model, channel)) {
                failure.value = failureText(
                    model,
                    error,
                    model.t("创建讨论串", "Create discussion"),
                )
            }
        } finally {
            // busy is cleared only while this surface is still current.
            if (formCurrent(surface, model, channel)) {
                busy.value = false
            }
        }
    }
}
