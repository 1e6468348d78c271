/*
 * Builds the voice-channel control that starts and stops sharing of the screen, device audio or
 * both, and shows the statistics panel for an advanced share. ScreenShareButton opens a dialog
 * that reads the device's capture capabilities and turns the current choices into one
 * ScreenShareQuality. Start records a ScreenShareConsent in `pending` and opens the system
 * MediaProjection prompt. The launcher callback clears `pending` and checks the consent again
 * against the live model before it calls launchScreenShare. The two dropdown helpers serve both
 * the dialog and AdvancedScreenStatus.
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

/**
 * True only on API 29 or later and when the bootstrap "features" object has androidPlaybackSharing
 * set to true. A missing object yields null from the safe call, and a missing key gives
 * optBoolean's default of false, so both count as unsupported.
 */
fun canShareDeviceAudio(m: InoriModel): Boolean =
    Build.VERSION.SDK_INT >= 29 && m.bootstrap.optJSONObject("features")?.optBoolean("androidPlaybackSharing") == true

@Composable
fun ScreenShareButton(m: InoriModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Evaluated at composition to enable the button; the same check runs again when Start is
    // pressed and again in the consent callback, because rights or channel can change in between.
    val allowed = screenSharingAllowed(m.bootstrap, m.user(m.ownId), m.voiceChannel)
    val deviceAudioSupported = canShareDeviceAudio(m)
    // Audio-only sharing also counts as sharing, so the button becomes a stop button in that mode
    // too.
    val sharing = m.voice.screenSharing || m.voice.sharingDeviceAudio
    // Keyed on account generation and voice channel, so switching either one closes an open
    // dialog.
    var dialog by remember(m.accountGeneration, m.voiceChannel) { mutableStateOf(false) }
    // BALANCED is only a starting value; the SideEffect below replaces it with the quality
    // resolved from real capabilities.
    var selected by remember { mutableStateOf(ScreenShareQuality.BALANCED) }
    // Null means "use the chosen frame option's default bitrate"; it is set only through the
    // bitrate menu.
    var selectedBitrate by remember { mutableStateOf<Int?>(null) }
    // Read from storage here and again each time the dialog opens, so changes saved elsewhere are
    // picked up.
    var sharingPreference by remember { mutableStateOf(ScreenSharePreference.load(context)) }
    // The share mode resets when the account, voice channel or device-audio support changes.
    var selectedMode by remember(m.accountGeneration, m.voiceChannel, deviceAudioSupported) { mutableStateOf(ScreenShareMode.SCREEN) }
    val advancedEntitlement = m.voice.canPublishAdvancedScreen
    // Resets to standard sharing whenever the advanced entitlement changes, so a lost entitlement
    // cannot leave advanced selected.
    var advancedRequested by remember(m.accountGeneration, m.voiceChannel, advancedEntitlement) { mutableStateOf(false) }
    // The pending consent is in-memory state; clear it on disposal so a stale
    // request cannot keep the button in its starting state.
    var pending by remember { mutableStateOf<ScreenShareConsent?>(null) }
    DisposableEffect(Unit) {
        onDispose {
            pending = null
        }
    }

    // The consent is taken and cleared first, so every result, including a cancelled prompt, ends
    // the pending state. Sharing starts only if audio support and advanced entitlement still hold
    // for what was asked, the consent still matches the account, channel and user, the prompt
    // returned RESULT_OK with data, and sharing is still allowed; otherwise the grant is dropped.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val request = pending
        pending = null
        if (request != null &&
            (!request.mode.audio || canShareDeviceAudio(m)) &&
            (!request.advanced || m.voice.canPublishAdvancedScreen) &&
            request.matches(m.accountGeneration, m.voiceChannel, m.ownId) &&
            result.resultCode == Activity.RESULT_OK && result.data != null &&
            screenSharingAllowed(m.bootstrap, m.user(m.ownId), m.voiceChannel)) {
            m.run { launchScreenShare(m, request, result) }
        }
    }

    // While sharing, a click stops it; otherwise it reloads the saved preference before showing
    // the dialog.
    FilledTonalIconButton(
        onClick = {
            if (sharing) m.run(m.t("停止屏幕共享", "Stop screen sharing")) { stopScreenShare(m) }
            else { sharingPreference = ScreenSharePreference.load(context); dialog = true }
        },
        modifier = modifier.semantics {
            // Overrides the spoken description only while a start is in progress, when the spinner
            // replaces the labelled icon.
            if (m.voice.screenBusy || pending != null) contentDescription = m.t("正在启动屏幕共享", "Starting screen sharing")
        },
        enabled = (sharing || allowed && m.voiceChannel > 0) && !m.voice.screenBusy && pending == null,
        shape = RoundedCornerShape(16.dp),
    ) {
        if (!m.voice.screenBusy && pending == null) {
            StateIcon(if (sharing) InoriIcons.stopScreenShare else InoriIcons.screenShare, m.t(if (sharing) "停止共享" else "共享屏幕或声音", if (sharing) "Stop sharing" else "Share screen or audio"))
        } else {
            BusySpinner(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }

    if (dialog) FixedSurfaceDialog(onDismissRequest = { dialog = false }) {
        val orientation = LocalConfiguration.current.orientation
        // Capabilities are read again when the advanced choice, orientation or video mode changes.
        val rawOptions = key(advancedRequested, orientation, selectedMode.video) {
            produceState<List<ShareFrameOption>?>(null) {
                value = captureShareCapabilities(selectedMode, context, advancedRequested)
            }.value
        }
        // While capabilities load, a dialog still on BALANCED shows the baseline frame so Start
        // stays usable; after the user picked another quality, options stay null and Start is
        // disabled until real data comes.
        val options = rawOptions
            ?: if (selected == ScreenShareQuality.BALANCED) listOf(baselineShareFrame) else null
        Text(m.t("共享屏幕", "Share screen"), Modifier.padding(20.dp), style = MaterialTheme.typography.titleLarge)
        // The scrolling body is limited to the space left over, so the action row below stays on
        // screen in short windows.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (deviceAudioSupported)
                    m.t("设备声音可能包含同时播放的其他媒体或游戏。只有允许被捕获的应用才会被共享。", "Device audio may include other media or games playing at the same time. Only apps that allow capture can be shared.")
                else m.t("下一步由系统确认共享画面。", "Confirm screen sharing in the system prompt."),
            )
            // Mode choices appear only with device-audio support; without it the mode stays
            // SCREEN, since its remembered value is keyed on that support.
            if (deviceAudioSupported) {
                ScreenShareMode.entries.forEach { mode ->
                    val modeName = when (mode) {
                        ScreenShareMode.SCREEN -> m.t("仅屏幕", "Screen only")
                        ScreenShareMode.SCREEN_AUDIO -> m.t("屏幕和设备声音", "Screen and device audio")
                        ScreenShareMode.AUDIO -> m.t("仅设备声音", "Device audio only")
                    }
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = selectedMode == mode,
                            role = Role.RadioButton, onClick = { selectedMode = mode },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selectedMode == mode, onClick = null)
                        Spacer(Modifier.width(8.dp)); Text(modeName)
                    }
                }
            }
            // The standard/advanced choice applies only to modes that capture video and only with
            // the entitlement.
            if (advancedEntitlement && selectedMode.video) {
                listOf(false, true).forEach { requested ->
                    val label = if (requested) m.t("高级共享", "Advanced sharing")
                    else m.t("普通共享", "Standard sharing")
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = advancedRequested == requested,
                            role = Role.RadioButton, onClick = { advancedRequested = requested },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = advancedRequested == requested, onClick = null)
                        Spacer(Modifier.width(8.dp)); Text(label)
                    }
                }
            }
            if (advancedEntitlement && selectedMode.video && advancedRequested) {
                // A new preference is saved at once, before sharing starts, and is also carried in
                // the consent.
                ScreenSharePreferenceMenu(m, sharingPreference) {
                    sharingPreference = it
                    it.save(context)
                }
            }
            if (selectedMode.video && options == null) {
                Text(m.t("正在读取设备支持的画质…", "Checking supported quality…"))
            }
            if (selectedMode.video && !options.isNullOrEmpty()) {
                // Falls back in three steps: same edge and fps, then same edge at any fps, then
                // the first option. For example, with 1080 at 60 fps selected and options 1080@30
                // and 720@60, the result is 1080@30.
                val exact = options.firstOrNull {
                    it.edge == selected.maxEdge && it.fps == selected.fps
                } ?: options.firstOrNull { it.edge == selected.maxEdge } ?: options.first()
                // Only bitrates up to the option's cap are offered. The pick is the last listed
                // value not above the user's choice or the default; for a list 2.5, 4 and 8 Mbps
                // and a request of 6 Mbps that is 4 Mbps, and with nothing low enough the first
                // entry is used.
                val bitrates = shareBitrates.filter { it <= exact.maxBitrate }
                val bitrate = bitrates.lastOrNull { it <= (selectedBitrate ?: exact.defaultBitrate) }
                    ?: bitrates.first()
                val next = ScreenShareQuality(exact.edge, exact.fps, bitrate)
                // Runs after composition succeeds, so state is not written during composition; the
                // guard stops the baseline fallback from overwriting the choice and the inequality
                // prevents an endless recomposition loop.
                SideEffect {
                    // Only adopt the resolved quality once real capabilities are known,
                    // and skip no-op writes.
                    if (rawOptions != null && next != selected) selected = next
                }

                // Offers one entry per edge. Picking a new edge keeps the current fps if that edge
                // supports it, otherwise it takes the picked option's fps, and the bitrate carries
                // over from `next`.
                ShareOptionMenu(
                    label = m.t("清晰度", "Resolution"),
                    value = exact, choices = options.distinctBy { it.edge },
                    name = { "${it.labelHeight}p" },
                ) {
                    val preservedFps = options.firstOrNull { candidate ->
                        candidate.edge == it.edge && candidate.fps == exact.fps
                    } ?: it
                    selected = next.copy(maxEdge = preservedFps.edge, fps = preservedFps.fps)
                }
                // Lists only the frame rates available at the currently resolved edge.
                ShareOptionMenu(
                    label = m.t("帧率", "Frame rate"),
                    value = exact.fps, choices = options.filter { it.edge == exact.edge }.map { it.fps },
                    name = { "$it FPS" },
                ) { selected = next.copy(fps = it) }
                // Integer division would print 2.5 Mbps as "2 Mbps", so that value is labelled by
                // hand; the choice goes to selectedBitrate and is re-clamped on the next
                // composition.
                ShareOptionMenu(
                    label = m.t("码率上限", "Bitrate limit"),
                    value = bitrate, choices = bitrates,
                    name = { if (it == 2_500_000) "2.5 Mbps" else "${it / 1_000_000} Mbps" },
                ) { selectedBitrate = it }
            }
            Text(
                m.t("可在通知栏或这里停止共享；断开语音或重新连接后需要再次授权。", "Stop here or from the notification. Leaving or reconnecting to voice requires a new permission prompt."),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = { dialog = false }) { CancelLabel(m) }
            // Audio-only sharing needs no frame options, so Start is always enabled for it.
            TextButton(
                enabled = !selectedMode.video || options != null,
                onClick = {
                    dialog = false
                    if (!screenSharingAllowed(m.bootstrap, m.user(m.ownId), m.voiceChannel)) return@TextButton
                    try {
                        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        // The token and account generation go into the consent so the callback can
                        // tell whether the grant still belongs to this session.
                        val token = m.voice.screenShareRequest(m.voiceChannel)
                        pending = ScreenShareConsent(
                            token,
                            m.accountGeneration,
                            selected,
                            selectedMode,
                            selectedMode.video && advancedEntitlement && advancedRequested,
                            sharingPreference,
                        )
                        val intent = if (selectedMode.audio && Build.VERSION.SDK_INT >= 34) {
                            // Audio sharing on Android 14+ asks for capture of the default display.
                            manager.createScreenCaptureIntent(
                                MediaProjectionConfig.createConfigForDefaultDisplay(),
                            )
                        } else {
                            manager.createScreenCaptureIntent()
                        }
                        // The result comes back through the launcher callback above, which is
                        // where sharing actually begins.
                        launcher.launch(intent)
                    } catch (e: RuntimeException) {
                        // Clear the pending consent so the button does not stay in its starting state.
                        pending = null
                        m.setError(m.t("无法打开系统共享选择，请重试。", "Could not open the system sharing prompt. Try again."))
                    }
                },
            ) { StartLabel(m) }
        }
    }
}

/**
 * Generic dropdown: the button shows the label and the current value through `name`, and picking
 * an entry closes the menu before passing the choice to `select`; the open state is local to each
 * menu.
 */
@Composable
private fun <T> ShareOptionMenu(
    label: String,
    value: T,
    choices: List<T>,
    name: (T) -> String,
    select: (T) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, Modifier.fillMaxWidth()) {
            Text(label, Modifier.weight(1f)); Text(name(value))
            Icon(InoriIcons.expandMore, null, Modifier.size(18.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { choice -> DropdownMenuItem(text = { Text(name(choice)) }, onClick = { expanded = false; select(choice) }) }
        }
    }
}

/**
 * Localised display names for each sharing preference, used by the button and by its menu entries.
 */
private fun ScreenSharePreference.label(m: InoriModel) = when (this) {
    ScreenSharePreference.SDK_DEFAULT -> m.t("自动", "Automatic")
    ScreenSharePreference.MOTION -> m.t("流畅优先", "Prefer motion")
    ScreenSharePreference.DETAIL -> m.t("细节优先", "Prefer detail")
}

/**
 * Marks the current preference through selected semantics for accessibility; persisting a pick is
 * the caller's job, since the dialog saves it while the status panel only forwards it.
 */
@Composable
private fun ScreenSharePreferenceMenu(
    m: InoriModel,
    preference: ScreenSharePreference,
    onPreference: (ScreenSharePreference) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }) {
            Text(m.t("共享偏好：", "Sharing preference: ") + preference.label(m))
            Icon(InoriIcons.expandMore, null, Modifier.size(18.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            ScreenSharePreference.entries.forEach { candidate ->
                DropdownMenuItem(
                    text = { Text(candidate.label(m)) },
                    onClick = { expanded = false; onPreference(candidate) },
                    modifier = Modifier.semantics { selected = candidate == preference },
                )
            }
        }
    }
}

/** Collapsible status for an advanced share. The stats flow is only collected
 *  while the section is expanded. [sending] selects the wording for the local
 *  publication (send rate, uplink loss) or a received share (decode rate,
 *  downlink loss). */
@Composable
fun AdvancedScreenStatus(
    m: InoriModel,
    stats: StateFlow<AdvancedScreenStats?>,
    sending: Boolean,
    preference: ScreenSharePreference? = null,
    onPreferenceChange: (ScreenSharePreference) -> Unit = {},
) {
    // Keyed on the flow, so a different share's stats start collapsed.
    var expanded by remember(stats) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.align(Alignment.Start).semantics {
                // Tells accessibility services whether the section is open, because the arrow
                // rotation alone is only visual.
                stateDescription = if (expanded) m.t("已展开", "Expanded") else m.t("已收起", "Collapsed")
            },
        ) {
            // The same expand icon is turned 180 degrees to point up while expanded.
            Icon(InoriIcons.expandMore, null, Modifier.size(18.dp).rotate(if (expanded) 180f else 0f))
            Spacer(Modifier.width(4.dp)); Text(
                if (sending) m.t("高级共享发送状态", "Advanced share sending status")
                else m.t("高级共享接收状态", "Advanced share receiving status"),
            )
        }
        // The expanded section has a capped height and scrolls.
        if (expanded) {
            val s by stats.collectAsState()
            Column(
                Modifier.fillMaxWidth().heightIn(max = 152.dp).verticalScroll(rememberScrollState()).padding(start = 12.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                val style = MaterialTheme.typography.bodySmall
                // Until the first stats arrive the flow holds null and the waiting text is shown;
                // capture frame rate is optional and shown only when present.
                s?.let {
                    val captureFps = it.captureFrameRate
                    if (captureFps != null) Text(m.t("采集帧率：$captureFps 帧/秒", "Capture frame rate: $captureFps fps"), style = style)

                    Text(
                        if (sending) m.t("发送帧率：${it.frameRate} 帧/秒", "Send frame rate: ${it.frameRate} fps")
                        else m.t("接收端解码帧率：${it.frameRate} 帧/秒", "Receive decode frame rate: ${it.frameRate} fps"),
                        style = style,
                    )

                    Text(m.t("实际码率：${it.bitrateKbps} kbps", "Actual bitrate: ${it.bitrateKbps} kbps"), style = style)

                    Text(
                        if (sending) m.t("上行丢包：${it.packetLossPercent}%", "Uplink packet loss: ${it.packetLossPercent}%")
                        else m.t("下行丢包：${it.packetLossPercent}%", "Downlink packet loss: ${it.packetLossPercent}%"),
                        style = style,
                    )
                } ?: Text(m.t("正在等待共享统计…", "Waiting for share statistics…"), style = style)

                // The preference menu appears only when the caller supplies a current preference;
                // otherwise the section shows statistics only.
                if (preference != null) {
                    ScreenSharePreferenceMenu(m, preference, onPreferenceChange)
                }
            }
        }
    }
}

@Composable
private fun CancelLabel(m: InoriModel) = Text(m.t("取消", "Cancel"))

@Composable
private fun StartLabel(m: InoriModel) = Text(m.t("开始", "Start"))
