/*
 * Renders the controls for one audio attachment in a message: a title, a busy bar, recovery
 * actions after a failure, play/pause, a time readout, a speed button, a seek slider, and mute and
 * volume controls. Every mutable value is a Compose state object passed in by the caller, so
 * clicks write state that the caller owns, and reading it here recomposes invoke() when it
 * changes. Playback itself lives in AttachmentAudio: this code reads its flags (ready, failed,
 * playing, muted) and calls its methods. Recovery goes through useCurrentAddress, whose callback
 * either stores a renewed URL and bumps attempt, or hands the URL to an external viewer.
 */
package chat.inorivoice.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.Triple
import kotlin.reflect.KFunction

/**
 * Holds no state of its own. seekDraft is null except while the user drags the seek slider, and
 * started stays false until the first play press.
 */
internal class MessageAudioPlayerContent(
    private val name: String,
    private val playback: AttachmentAudio,
    private val model: InoriModel,
    private val latestSource: State<Any>,
    private val source: Any,
    private val latestCurrent: State<KFunction<Boolean>>,
    private val resolving: MutableState<Boolean>,
    private val actionError: MutableState<String>,
    private val scope: CoroutineScope,
    private val attachmentOrigin: Triple<Int, Int, Int>,
    private val address: String,
    private val renewedUrl: MutableState<String?>,
    private val context: Context,
    private val seekDraft: MutableState<Float?>,
    private val started: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val owner: MessageCollectionSurface,
    private val watch: State<MessageChangeJournal.AttachmentWatch?>,
) {
    @Composable
    operator fun invoke() {
        Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            name, style = MaterialTheme.typography.titleSmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        // The bar shows while an address is being resolved, or after the first press until
        // playback becomes ready or fails. For example, started=true, ready=false and failed=false
        // shows the bar, while ready=true hides it.
        if (resolving.value || started.value && !playback.ready && !playback.failed) {
            BusyBar(Modifier.fillMaxWidth())
        }
        if (playback.failed) {
            Text(
                model.t(
                    "音频暂时无法播放，请重试。",
                    "Audio could not be played. Try again."
                ),
                color = MaterialTheme.colorScheme.error
            )
            // Disabled while resolving, so a second tap cannot start an overlapping lookup.
            TextButton(
                enabled = !resolving.value,
                onClick = {
                    useCurrentAddress(
                        scope, source, latestSource, latestCurrent,
                        resolving, actionError, attachmentOrigin, address,
                        model
                    ) { refreshed ->
                        renewedUrl.value = refreshed
                        // Incrementing attempt makes each retry a new value even when the
                        // refreshed URL string equals the previous one.
                        attempt.intValue += 1
                    }
                }
            ) { Text(model.t("重试", "Retry")) }
            TextButton(
                enabled = !resolving.value,
                onClick = {
                    useCurrentAddress(
                        scope, source, latestSource, latestCurrent,
                        resolving, actionError, attachmentOrigin, address,
                        model
                    ) { refreshed ->
                        val uri = Uri.parse(refreshed)
                        // check throws IllegalStateException for any scheme other than http or
                        // https. A content: or file: address therefore never reaches
                        // startActivity.
                        check(
                            uri.scheme == "https" || uri.scheme == "http"
                        )
                        // Pausing first stops in-app audio before the external viewer takes over.
                        playback.pause()
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, uri)
                        )
                    }
                }
            ) { Text(model.t("在浏览器打开", "Open in Browser")) }
        }
        // Shown only while some writer has left a non-empty message in actionError.
        if (actionError.value.isNotEmpty()) {
            Text(
                actionError.value,
                color = MaterialTheme.colorScheme.error
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Enabled before the first press so that press can begin loading. After that it stays
            // disabled until the player reports ready.
            IconButton(
                enabled = !started.value || playback.ready,
                onClick = {
                    // The first press only starts loading; later presses toggle playback.
                    if (current(
                        owner, attachmentOrigin, model, watch
                    )
                    ) {
                        if (!started.value) {
                            // Once the address is usable, setting started shows the busy bar and
                            // disables this button until ready. It does not call toggle, so the
                            // first press never starts sound directly.
                            useCurrentAddress(
                                scope, source, latestSource, latestCurrent,
                                resolving, actionError, attachmentOrigin, address,
                                model
                            ) { refreshed ->
                                renewedUrl.value = refreshed
                                started.value = true
                            }
                        } else {
                            playback.toggle()
                        }
                    }
                }
            ) {
                Icon(
                    if (playback.playing) Icons.Filled.Pause
                    else Icons.Filled.PlayArrow,
                    contentDescription = if (playback.playing) {
                        model.t("暂停", "Pause")
                    } else model.t("播放", "Play")
                )
            }
            // When duration is zero or negative, the total shows as "--:--" while the position is
            // still formatted.
            Text(
                "${videoTime(playback.position)} / " +
                            if (playback.duration > 0) {
                    videoTime(playback.duration)
                } else {
                    "--:--"
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge
            )
            // Speed can only be cycled on a ready, non-failed player. The label is speedLabel's
            // text followed by a multiplication sign.
            TextButton(
                enabled = playback.ready && !playback.failed,
                modifier = Modifier.semantics {
                    contentDescription = model.t(
                        "播放速度", "Playback speed"
                    )
                },
                onClick = playback::nextSpeed
            ) {
                Text(
                    "${VideoPackagePlaybackPolicy.speedLabel(playback.speed)}×"
                )
            }
        }
        // Shown whenever the player reports that the chosen speed is unavailable, alongside
        // whatever speed it is actually using.
        if (playback.speedUnavailable) {
            Text(
                model.t(
                    "此设备暂不支持该播放速度，请使用当前可用速度。",
                    "This playback speed is unavailable on this device. Use the currently available speed."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // While dragging, the draft overrides the live fraction, so position updates do not pull
        // the thumb back under the finger.
        val draft = seekDraft.value
        // The slider works in the fraction position/duration. For example, position 30 with
        // duration 120 gives 0.25, and a duration of 0 falls back to 0f instead of dividing by
        // zero.
        val seekValue = draft ?: if (playback.duration > 0) {
            playback.position.toFloat() / playback.duration
        } else 0f
        // Dragging only updates the draft. On release, seek gets the draft fraction once and the
        // draft is cleared, so the slider returns to following the player.
        Slider(
            value = seekValue,
            onValueChange = { seekDraft.value = it },
            modifier = Modifier.semantics {
                contentDescription = model.t(
                    "音频进度", "Audio position"
                )
            },
            enabled = playback.ready && !playback.failed &&
                        playback.duration > 0,
            onValueChangeFinished = {
                seekDraft.value?.let(playback::seek)
                seekDraft.value = null
            }
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            TextButton(
                onClick = playback::toggleMute
            ) {
                Text(
                    if (playback.muted) {
                        model.t("取消静音", "Unmute")
                    } else model.t("静音", "Mute")
                )
            }
            // While muted, the slider shows 0 without changing the stored volume, so unmuting
            // restores the earlier level. Dragging calls changeVolume directly.
            val volume = if (playback.muted) 0f else playback.volume
            Slider(
                value = volume,
                onValueChange = playback::changeVolume,
                modifier = Modifier.weight(1f).semantics {
                    contentDescription = model.t("音量", "Volume")
                }
            )
        }
    }
    }
}

/** How playback speeds read: 1, 1.25, 0.5. */
internal object VideoPackagePlaybackPolicy {
    fun speedLabel(speed: Float): String = if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()
}

/** The audio row's surface is live and its attachment is neither removed nor unavailable. */
internal fun current(
    owner: MessageCollectionSurface,
    origin: Triple<Int, Int, Int>,
    model: InoriModel,
    watch: State<MessageChangeJournal.AttachmentWatch?>,
): Boolean = owner.current() && watch.value?.removed != true && !model.attachmentSourceUnavailable(origin)

/**
 * Hands a usable address to [action], renewing a tokenized attachment link first; results are
 * dropped once the row moved on to another source, and one resolution runs at a time.
 */
private fun useCurrentAddress(
    scope: CoroutineScope,
    source: Any,
    latestSource: State<Any>,
    latestCurrent: State<KFunction<Boolean>>,
    resolving: MutableState<Boolean>,
    actionError: MutableState<String>,
    origin: Triple<Int, Int, Int>,
    address: String,
    model: InoriModel,
    action: (String) -> Unit,
) {
    fun active() = isCurrentAddressActive(source, latestSource, latestCurrent)
    if (!active() || resolving.value) return
    resolving.value = true
    actionError.value = ""
    scope.launch {
        try {
            val resolved = if (Uri.parse(address).getQueryParameter("accessToken") == null) address else renewAttachmentUrl(model, origin) { active() }
            if (active()) action(resolved)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: android.content.ActivityNotFoundException) {
            if (active()) actionError.value = model.t("未找到可打开此音频的应用。", "No app is available to open this audio.")
        } catch (e: Exception) {
            if (active()) actionError.value = if (isAttachmentAccessDenied(e)) model.t("附件已不可用。", "This attachment is no longer available.")
                else model.t("无法读取音频，请检查网络后重试。", "Could not load the audio. Check your connection and try again.")
        } finally {
            if (latestSource.value === source) resolving.value = false
        }
    }
}
