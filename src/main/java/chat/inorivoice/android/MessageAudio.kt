/*
 * Renders an audio attachment row with a seek slider, a Play, Pause or Retry button and an
 * open-in-another-app button, driven by an AttachmentAudio player. Rendering is gated by the
 * collection surface and, for attachments with an origin, by the attachment watch and source
 * availability. Nothing loads until the first Play, which resolves an address through
 * useCurrentAddress and sets started, and that triggers the load effect. The player is paused on
 * lifecycle pause, released on disposal and sampled every 300 ms, and its failure is reported
 * through onLoadFailure.
 */
package chat.inorivoice.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun MessageAudio(
    model: InoriModel,
    url: String,
    name: String,
    attachmentIdentity: String,
    index: Int = 0,
    attachmentOrigin: Triple<Int, Int, Int>? = null,
    onLoadFailure: () -> Unit
) {
    val surface = rememberMessageCollectionSurface(model, "message-audio:$attachmentIdentity")
    val watchState = rememberUpdatedState(rememberAttachmentWatch(model, surface, attachmentOrigin))
    val watch by watchState
    // current() is rechecked inside effects and callbacks, not only during composition, so a row
    // whose surface went stale or whose attachment was removed or became unavailable stops acting
    // on late results.
    fun current() = surface.current() && (
        attachmentOrigin == null ||
            (watch?.removed != true &&
                !model.attachmentSourceUnavailable(attachmentOrigin))
    )
    if (!current()) {
        // The notice appears only when the attachment check fails; if the surface itself is stale,
        // nothing is drawn.
        if (surface.current()) Text(model.t("附件暂不可用", "Attachment unavailable"))
        return
    }
    // key(surface) drops every remembered value below when the surface object changes, so the
    // player and row state never carry over to a new surface.
    key(surface) {
        val context = LocalContext.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // AttachmentAudio is built once per surface and lifecycle, so it reads current() through
        // this updated reference to see the latest watch state.
        val latestCurrentState = rememberUpdatedState(::current)
        val latestCurrent by latestCurrentState
        val audio = remember(surface, lifecycle) { AttachmentAudio({ latestCurrent() }, lifecycle) }
        val scope = rememberCoroutineScope()
        // A new token whenever the url or index changes; row state below is keyed on it.
        val source = remember(url, index) { Any() }
        val latestSourceState = rememberUpdatedState(source)
        val latestSource by latestSourceState
        val openedAddressState = remember(source) { mutableStateOf<String?>(null) }
        var openedAddress by openedAddressState
        val resolvingState = remember(source) { mutableStateOf(false) }
        var resolving by resolvingState
        val actionErrorState = remember(source) { mutableStateOf("") }
        var actionError by actionErrorState
        // A renewed address from an earlier action is used instead of the raw url until the source
        // token changes.
        val address = openedAddress ?: url
        // started and retryCount are not keyed on source, so after a url change a started row
        // stays started and the load effect reloads the new url.
        val startedState = remember { mutableStateOf(false) }
        var started by startedState
        val retryCountState = remember { mutableIntStateOf(0) }
        var retryCount by retryCountState
        // An unfinished drag position is discarded when the address, retry count or index changes.
        val seekFractionState = remember(address, retryCount, index) { mutableStateOf<Float?>(null) }
        var seekFraction by seekFractionState
        val failedHandler by rememberUpdatedState(onLoadFailure)
        DisposableEffect(audio, lifecycle) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) audio.pause()
            }
            lifecycle.addObserver(observer)
            // The player is released when the row leaves composition or when audio is rebuilt for
            // a new lifecycle.
            onDispose { lifecycle.removeObserver(observer); audio.release() }
        }
        // Changing address, started, retryCount or index cancels the previous run, so its pending
        // timeout never fires; if this run is still alive 20 seconds after load returns, the
        // player is told preparation timed out.
        LaunchedEffect(audio, address, started, retryCount, index) {
            if (started && current()) {
                audio.load(context, address, model.rpc.token)
                delay(20_000)
                audio.preparationTimedOut()
            }
        }
        // The 300 ms poll lets the player refresh the progress and playing state read by the
        // slider and the button label.
        LaunchedEffect(audio) {
            while (true) {
                delay(300)
                audio.sample()
            }
        }
        // Keyed on failed, so the handler runs once on each change to failed and is skipped for a
        // row that is no longer current.
        LaunchedEffect(audio.failed) { if (audio.failed && current()) failedHandler() }

        // Hands a usable address to action, renewing a tokenized attachment link first.
        // Results are dropped once the row has moved on to another source.
        fun useCurrentAddress(action: (String) -> Unit) {
            // The source check is by identity, so a new token from a url or index change counts as
            // moved on even if the address text matches.
            fun active() = latestSource === source && latestCurrent()
            // resolving also disables both buttons, so only one resolution runs at a time.
            if (!active() || resolving) return
            resolving = true
            actionError = ""
            scope.launch {
                try {
                    // Only an attachment with an origin whose address carries an accessToken query
                    // parameter is renewed; any other address is used as it stands.
                    val resolved =
                        if (attachmentOrigin == null || Uri.parse(address).getQueryParameter("accessToken") == null) address
                        else renewAttachmentUrl(model, attachmentOrigin) { active() }
                    if (active()) action(resolved)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope is not reported to the user as a load
                    // error.
                    throw e
                } catch (e: ActivityNotFoundException) {
                    if (active()) actionError = model.t("未找到可打开此音频的应用。", "No app is available to open this audio.")
                } catch (e: Exception) {
                    if (active()) {
                        actionError = if (isAttachmentAccessDenied(e)) {
                            model.t("附件已不可用。", "This attachment is no longer available.")
                        } else {
                            model.t("无法读取音频，请检查网络后重试。", "Could not load the audio. Check your connection and try again.")
                        }
                    }
                } finally {
                    // A newer source already starts with its own resolving flag set to false, so
                    // only the source that set the flag clears it.
                    if (latestSource === source) resolving = false
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = MaterialTheme.shapes.medium
        ) {
            // An attachment with an origin gets the full player (speed, volume, renewal on retry).
            if (attachmentOrigin != null) MessageAudioPlayerContent(
                name, audio, model, latestSourceState, source, latestCurrentState, resolvingState, actionErrorState, scope,
                attachmentOrigin, address, openedAddressState, context, seekFractionState, startedState, retryCountState, surface, watchState,
            )() else Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                // While dragging, the slider shows the local fraction and the player keeps
                // playing; the seek happens only on release.
                Slider(
                    value = seekFraction ?: if (audio.duration > 0) audio.position.toFloat() / audio.duration else 0f,
                    onValueChange = { seekFraction = it },
                    onValueChangeFinished = {
                        seekFraction?.let { audio.seek(it) }
                        seekFraction = null
                    },
                    enabled = started && !audio.failed
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        enabled = !resolving,
                        onClick = {
                            when {
                                // Retry bumps retryCount, which restarts the load effect even when
                                // the renewed address equals the old one.
                                audio.failed -> useCurrentAddress { openedAddress = it; retryCount++ }
                                !started -> useCurrentAddress { openedAddress = it; started = true }
                                else -> audio.toggle()
                            }
                        }
                    ) {
                        Text(
                            when {
                                audio.failed -> model.t("重试", "Retry")
                                audio.playing -> model.t("暂停", "Pause")
                                else -> model.t("播放", "Play")
                            }
                        )
                    }
                    TextButton(
                        enabled = !resolving,
                        onClick = {
                            useCurrentAddress { opened ->
                                audio.pause()
                                // In-app playback is paused before the same address is handed to
                                // another app.
                                context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(opened), "audio/*"))
                            }
                        }
                    ) { Text(model.t("用其他应用打开", "Open in another app")) }
                }
                if (actionError.isNotEmpty()) Text(actionError, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
