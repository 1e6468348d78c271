/*
 * Compose UI for a remote-control session. RemoteControlLifetime stops the viewer when the host
 * pauses, stops or drops it. RemoteControlTouch turns keys and gestures into calls on a
 * RemoteControlInput. RemoteControlPanel reads the viewer's state and permission flags to pick its
 * buttons, writes viewer.touchMode and sends keys and text through viewer.input. The viewer
 * factory builds one viewer per control source and account, and the private channel builder reads
 * grantId and workerEpoch from the grant JSON, routing ticket requests through the authority and
 * sockets through rpc.http.
 */
package chat.inorivoice.android

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import org.json.JSONObject

// One viewer per control source and account; null while the watched screen offers no control.
// The viewer is stopped when the host pauses or the source goes away.
@Composable
internal fun rememberRemoteControlViewer(m: InoriModel, source: RemoteControlSource?): RemoteControlViewer? {
    val viewer = remember(source, m.accountGeneration) {
        source?.let {
            val authority = ViewerAuthority(m, MediaPermissionContext(m, navigationRelevant = false), m.rpc, m.rpc.connectionRevision, m.rpc.token, it)
            RemoteControlViewer(authority, it, m.ownId, { grant, ready, receive, failed -> createRemoteControlChannel(m.rpc, authority, grant, ready, receive, failed) })
        }
    }
    RemoteControlLifetime(viewer)
    return viewer
}

// Builds the relay channel for a granted remote-control session.
private fun createRemoteControlChannel(
    rpc: Rpc,
    authority: ViewerAuthority,
    grant: JSONObject,
    ready: () -> Unit,
    receive: (String, JSONObject) -> Unit,
    failed: () -> Unit,
): RemoteControlChannel =
    RemoteControlRelay(
        grantId = grant.getString("grantId"),
        epoch = grant.getLong("workerEpoch"),
        ticket = { request -> relayControl(authority, rpc, request) },
        ready = ready,
        receive = receive,
        failed = failed,
        socketFactory = rpc.http::openWebSocket,
    )

// Stops the viewer when the host lifecycle pauses or stops.
@Composable
internal fun RemoteControlLifetime(viewer: RemoteControlViewer?) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on viewer and lifecycle, so if either changes, the old observer is removed and the old
    // viewer stopped before a new observer registers.
    DisposableEffect(viewer, lifecycle) {
        // Only pause and stop react here; nothing in this effect restarts the viewer on resume.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) viewer?.stop()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition, or a change of key, stops the viewer too, not only lifecycle
            // events.
            viewer?.stop()
        }
    }
}

/**
 * Full-size surface that forwards keys and gestures to input. Because enabled defaults to false,
 * by default it is not focusable and consumes no key events. The pointerInput keys restart the
 * gesture loop whenever input, mode or enabled change, so the loop never runs with stale values.
 */
@Composable
internal fun RemoteControlTouch(
    input: RemoteControlInput,
    label: String,
    mode: RemoteTouchMode? = RemoteTouchMode.CLICK,
    enabled: Boolean = false,
    onRelease: () -> Unit = {},
) {
    // Latest callback without recreating the keyboard when the lambda identity changes.
    val release by androidx.compose.runtime.rememberUpdatedState(onRelease)
    // Rebuilt only when input changes; its callback reads the updated state, so a new onRelease
    // lambda takes effect without a new keyboard.
    val keyboard = remember(input) { RemoteControlKeyboard(input) { release() } }
    // The old keyboard is released when it is replaced or the surface leaves composition, as it
    // also is on focus loss below.
    DisposableEffect(keyboard) { onDispose { keyboard.release() } }
    val focus = remember { FocusRequester() }
    // Modifier order matters: focusRequester and onFocusChanged must come before focusable to act
    // on that focus target. The preview handler consumes a key only when enabled and
    // keyboard.handle returns true; otherwise the key passes on.
    Box(Modifier
        .fillMaxSize()
        .testTag("remote-control-touch")
        .semantics { contentDescription = label }
        .focusRequester(focus)
        .onFocusChanged { if (!it.isFocused) keyboard.release() }
        .onPreviewKeyEvent { enabled && keyboard.handle(it.nativeKeyEvent) }
        .focusable(enabled)
        .pointerInput(input, mode, enabled) {
            // awaitEachGesture runs the handler once per gesture, from first touch until all
            // pointers lift, then waits for the next.
            awaitEachGesture { remoteTouchGestures(enabled, focus, mode ?: RemoteTouchMode.CLICK, input) }
        })
}

@Composable
internal fun RemoteControlPanel(viewer: RemoteControlViewer, english: Boolean) {
    // These states are keyed on viewer, so a new viewer starts with the keyboard hidden, empty
    // text and the menu closed.
    var typing by remember(viewer) { mutableStateOf(false) }
    var text by remember(viewer) { mutableStateOf("") }
    var menu by remember(viewer) { mutableStateOf(false) }
    val active = viewer.state == RemoteControlSession.State.ACTIVE
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.Top) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // IDLE offers start, ENDED offers reset, and every other state offers stop.
            when (viewer.state) {
                RemoteControlSession.State.IDLE -> TextButton(onClick = viewer::request) {
                    Text(if (english) "Remote take over" else "远程接管")
                }
                RemoteControlSession.State.ENDED -> TextButton(onClick = viewer::reset) {
                    Text(if (english) "Close" else "关闭")
                }
                else -> {
                    // The same stop action is labelled Stop once active and Cancel while still
                    // waiting.
                    TextButton(
                        onClick = viewer::stop,
                        modifier = Modifier.testTag("remote-control-stop"),
                    ) { Text(if (active) localized(english, "停止", "Stop") else localized(english, "取消", "Cancel")) }
                    if (!active) Text(
                        localized(english, "等待连接与对方同意…", "Waiting for approval and connection…"),
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    // The touch-mode menu appears only in an active session that allows the mouse.
                    if (active && viewer.mouseAllowed) {
                        Box {
                            TextButton(
                                onClick = { menu = true },
                                modifier = Modifier.testTag("remote-control-mode"),
                            ) { Text(modeName(english, viewer.touchMode)) }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                RemoteTouchMode.entries.forEach { next ->
                                    DropdownMenuItem(
                                        text = { Text(modeName(english, next)) },
                                        onClick = { viewer.touchMode = next; menu = false },
                                    )
                                }
                            }
                        }
                    }
                    if (active && viewer.textAllowed) {
                        TextButton(onClick = { typing = !typing }) {
                            Text(localized(english, "键盘", "Keyboard"))
                        }
                    }
                }
            }
        }
        // Each button sends its code with the last flag true and, only if that call returns true,
        // again with it false. With no input the click does nothing.
        if (active && viewer.keyboardAllowed) FlowRow {
            listOf("Esc" to 1, "Tab" to 15, "Enter" to 28, "⌫" to 14).forEach { (label, code) ->
                TextButton(onClick = {
                    val input = viewer.input ?: return@TextButton
                    if (input.key(code, false, true)) input.key(code, false, false)
                }) { Text(label) }
            }
        }
        if (active && typing && viewer.textAllowed) {
            // The limit counts UTF-8 bytes, not characters: 6,000 Chinese characters take 3 bytes
            // each, 18,000 bytes, so they are rejected though far fewer than 16,384 characters.
            val bytes = text.toByteArray(Charsets.UTF_8).size
            val accepted = bytes <= 16_384
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(localized(english, "发送文字", "Text to send")) },
                supportingText = { Text(localized(english, "最多16KB", "Up to 16KB")) },
                isError = !accepted,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth().testTag("remote-control-text"),
            )
            // The field is cleared only when text() returns true; a null input or a false result
            // keeps the text so it can be sent again.
            TextButton(
                enabled = accepted && text.isNotEmpty(),
                onClick = { if (viewer.input?.text(text) == true) text = "" },
            ) { Text(localized(english, "发送", "Send")) }
        }
    }
}

/**
 * The when is exhaustive over RemoteTouchMode, so a new mode will not compile until it gets a name
 * here.
 */
private fun modeName(english: Boolean, mode: RemoteTouchMode) = when (mode) {
    RemoteTouchMode.CLICK -> localized(english, "点击", "Click")
    RemoteTouchMode.RIGHT_CLICK -> localized(english, "右键", "Right click")
    RemoteTouchMode.SCROLL -> localized(english, "滚动", "Scroll")
}

/**
 * The Chinese string comes first, the reverse of the inline ternaries used for the start and close
 * labels.
 */
private fun localized(english: Boolean, zh: String, en: String) = if (english) en else zh
