/*
 * Builds the floating voice-call bar: a rounded dock with mic, camera and disconnect buttons, and
 * a handle below it that shows extra controls such as screen sharing. VoicePageControls records
 * the account generation, selection revision and channel when it composes. It keys its local state
 * on them and hands a session check to the mic and disconnect buttons, so a tap that lands after
 * the session changed does nothing. The handle toggles on a click or on a vertical drag of at
 * least 20 dp. The camera button may go through a runtime permission request, and it acts on the
 * result only if the request still matches the model. Every label comes from m.t with a Chinese
 * and an English text.
 */
package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.math.abs

/**
 * Draws its content on a rounded surface with a 3 dp shadow and no tonal elevation, so the fill is
 * exactly floatingBarColor and the edge comes from controlEdge.
 */
@Composable
fun VoiceCallDock(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.floatingBarColor,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
        border = MaterialTheme.colorScheme.controlEdge,
        content = content
    )
}

@Composable
fun VoiceMicButton(
    m: InoriModel,
    enabled: () -> Boolean = { true }
) {
    // Deafened also counts as muted for the button state.
    val muted = m.muted || m.deafened
    // Label and active state follow the combined flag: while muted or deafened the button reads
    // "Unmute" and is shown active.
    VoiceControl(
        icon = if (muted) InoriIcons.micOff else InoriIcons.mic,
        label = m.t(
            if (muted) "取消静音" else "静音",
            if (muted) "Unmute" else "Mute"
        ),
        active = muted
    ) {
        // enabled is a lambda called at tap time, not at composition, so a session check passed in
        // reflects the model at the moment of the click.
        if (enabled()) {
            m.toggleMute()
        }
    }
}

@Composable
fun VoiceDisconnectButton(
    m: InoriModel,
    current: () -> Boolean
) {
    // The error container colour marks this as the destructive action.
    FilledIconButton(
        onClick = {
            m.run {
                // current() is evaluated on click, so leaveVoice runs only if the page still
                // belongs to the session it was composed for.
                if (current()) {
                    m.leaveVoice()
                }
            }
        },
        modifier = Modifier.size(48.dp),
        shape = RoundedCornerShape(16.dp),
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError
        )
    ) {
        Icon(
            InoriIcons.callEnd,
            contentDescription = m.t("断开", "Disconnect")
        )
    }
}

@Composable
fun VoicePageControls(
    m: InoriModel,
    handleAtBoundary: Boolean = false,
    cameraAction: suspend (Long) -> Unit = { m.voice.toggleCamera(it) },
    screenShareButton: @Composable () -> Unit = {}
) {
    // These values are read once per composition and later compared against the live model by
    // voicePageStillCurrent.
    val generation = m.accountGeneration
    val revision = m.voiceSelectionRevision
    val channel = m.voiceChannel
    // State is reset whenever the account, the selection or the channel changes.
    key(generation, revision, channel) {
        // Because remember sits inside key, every change of generation, revision or channel
        // discards this state, so the handle always starts collapsed for a new session.
        var expanded by remember { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        // Set by the handle's onFocusChanged, so it records whether the handle itself held focus
        // the last time focus changed.
        var restoreFocusOnCollapse by remember { mutableStateOf(false) }

        // True while the page still belongs to the session it was composed for.
        fun voicePageStillCurrent() = m.loggedIn &&
            channel > 0 &&
            m.accountGeneration == generation &&
            m.voiceSelectionRevision == revision &&
            m.voiceChannel == channel

        // Ignores requests for a page that is no longer current and requests that match the
        // present state, so a drag up while already expanded is a no-op. When collapsing, it first
        // requests focus on the handle if the handle had focus, and then removes the expanded
        // content.
        fun applyExpandedState(next: Boolean) {
            if (!voicePageStillCurrent() || next == expanded) {
                return
            }
            if (!next && restoreFocusOnCollapse) {
                focusRequester.requestFocus()
            }
            expanded = next
        }

        // Registered only while expanded, so Back collapses the options first and otherwise falls
        // through to the normal back behaviour.
        BackHandler(enabled = expanded) {
            applyExpandedState(false)
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                VoiceCallDock {
                    Row(
                        Modifier.padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Passing the function reference rather than its result makes each button
                        // re-run the session check on every tap.
                        VoiceMicButton(m, ::voicePageStillCurrent)
                        VoiceCameraButton(m, cameraAction)
                        VoiceDisconnectButton(m, ::voicePageStillCurrent)
                    }
                }
                // The focus modifiers are attached here so that applyExpandedState can move focus
                // back to this handle.
                VoiceOptionsHandle(
                    m,
                    expanded,
                    Modifier
                        .focusRequester(focusRequester)
                        .onFocusChanged { restoreFocusOnCollapse = it.hasFocus },
                    ::applyExpandedState
                )
                // The screen-share slot is composed only while expanded and leaves composition
                // when the handle collapses.
                if (expanded) {
                    screenShareButton()
                }
            }
        }
    }
}

@Composable
internal fun VoiceOptionsHandle(
    m: InoriModel,
    expanded: Boolean,
    modifier: Modifier,
    onToggle: (Boolean) -> Unit
) {
    // pointerInput(Unit) starts its gesture coroutine once and never restarts it, so it reads the
    // newest onToggle through this state holder rather than a captured copy. The clickable below
    // is rebuilt on each recomposition and can use onToggle directly.
    val latestToggle = rememberUpdatedState(onToggle)
    // Either a call recording or a share recording counts as recording, for both the state
    // description and the red dot.
    val recording = m.voice.callRecordingActive || m.voice.shareRecordingActive
    // Builds the accessibility state from two flags. For example, expanded and not recording gives
    // "Expanded", while collapsed and recording gives "Collapsed, recording".
    val handleLabel = when {
        expanded && recording ->
            m.t("已展开，正在录制", "Expanded, recording")
        recording ->
            m.t("已收起，正在录制", "Collapsed, recording")
        expanded ->
            m.t("已展开", "Expanded")
        else ->
            m.t("已收起", "Collapsed")
    }
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("voice-options-handle")
            .semantics { stateDescription = handleLabel }
            .pointerInput(Unit) {
                // The drag total lives inside the gesture block and is reset at the start of each
                // drag, so separate drags never add up.
                var totalDrag = 0f
                // Dragging up expands, dragging down collapses.
                detectVerticalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        if (abs(totalDrag) >=
                            20.dp.toPx()
                        ) {
                            // Screen y grows downward, so a negative total means an upward drag
                            // and requests expansion. For example, a 30 dp drag up passes the 20
                            // dp threshold and calls the toggle with true, while a 15 dp drag in
                            // either direction is ignored.
                            latestToggle.value(totalDrag < 0f)
                        }
                    },
                    onVerticalDrag = { _, dragAmount ->
                        totalDrag += dragAmount
                    }
                )
            }
            .clickable(role = Role.Button) {
                // A tap always requests the opposite of the current expanded value.
                onToggle(!expanded)
            }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(
            5.dp,
            Alignment.CenterHorizontally
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A small dot in the error colour appears only while a recording is active.
        if (recording) {
            Box(
                Modifier
                    .size(7.dp)
                    .background(
                        MaterialTheme.colorScheme.error,
                        CircleShape
                    )
            )
        }
        // The arrow is rotated 180 degrees while collapsed, so it points the other way from the
        // expanded state.
        Icon(
            InoriIcons.expandMore,
            null,
            Modifier
                .size(18.dp)
                .rotate(if (expanded) 0f else 180f)
        )
        Text(
            text = if (expanded) {
                m.t("收起通话控制", "Hide call controls")
            } else {
                m.t("更多通话控制", "More call controls")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * One round dock button: a tonal square that shows the icon, with the label as its description,
 * and the error colours while active (muted).
 */
@Composable
fun VoiceControl(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp).semantics { selected = active },
        shape = RoundedCornerShape(16.dp),
        colors = if (active) IconButtonDefaults.filledTonalIconButtonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        ) else IconButtonDefaults.filledTonalIconButtonColors()
    ) {
        StateIcon(icon, label)
    }
}

/**
 * One options row that is at least 48 dp tall. A null selected leaves out selection semantics
 * entirely, true tints the icon with the error colour, and a disabled row draws onSurfaceVariant
 * at 38% alpha.
 */
@Composable
fun VoiceOption(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val contentColor = if (enabled) {
        colors.onSurface
    } else {
        colors.onSurfaceVariant.copy(alpha = 0.38f)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (selected == null) {
                    Modifier
                } else {
                    // Selection semantics are added only when the caller passes a value, so plain
                    // action rows do not report a selection state.
                    Modifier.semantics { this.selected = selected }
                }
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            null,
            Modifier.size(20.dp),
            tint = if (selected == true) colors.error else contentColor
        )
        Text(
            label,
            color = contentColor,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
internal fun VoiceCameraButton(
    m: InoriModel,
    cameraAction: suspend (Long) -> Unit
) {
    val context = LocalContext.current
    var showCameraPermissionDialog by remember { mutableStateOf(false) }
    // Holds the request context while the system permission prompt is open. A non-null value also
    // makes the button count as busy, which disables it until the result arrives.
    val pendingCameraAction = remember {
        mutableStateOf<MediaPermissionContext?>(null)
    }
    // Clears the pending request when the button leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            pendingCameraAction.value = null
        }
    }

    // Toggles the camera only if the request still belongs to the current session.
    fun toggle(request: MediaPermissionContext) {
        // The request must still match the model before cameraAction receives its mediaTicket, so
        // a toggle begun for an old session does not reach the camera.
        m.run {
            if (request.matches(m)) {
                cameraAction(request.mediaTicket)
            }
        }
    }

    // Handles the result of the CAMERA permission prompt started from onClick.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val generation = pendingCameraAction.value
            // The pending value is cleared before any branch runs, so the busy state ends whatever
            // the outcome.
            pendingCameraAction.value = null
            if (
                generation != null &&
                    generation.matches(m)
            ) {
                // If the permission was granted but cameraPermissionAllowed still returns false,
                // the explanation dialog opens instead of the camera. A denial sets an error
                // message instead.
                if (
                    granted &&
                    cameraPermissionAllowed(context)
                ) {
                    toggle(generation)
                } else if (granted) {
                    showCameraPermissionDialog = true
                } else {
                    m.setError(
                        m.t(
                            "需要摄像头权限才能开启画面，请重试或取消。",
                            "Camera permission is required. Try again or cancel."
                        )
                    )
                }
            }
        }
    if (showCameraPermissionDialog) {
        CameraPermissionDialog(m) {
            showCameraPermissionDialog = false
        }
    }
    val active = m.voice.cameraOn
    // The button is busy while the model reports a camera change or while a permission prompt is
    // pending.
    val busy = m.voice.cameraBusy || pendingCameraAction.value != null
    val cameraLabel = when {
        busy ->
            m.t("正在切换摄像头", "Changing camera")
        active ->
            m.t("关闭摄像头", "Turn camera off")
        else ->
            m.t("开启摄像头", "Turn camera on")
    }
    // A new request context is created on each tap. Turning the camera off needs no permission
    // check, and turning it on goes through the permission checks in the branches below.
    FilledTonalIconButton(
        onClick = {
            val generation = MediaPermissionContext(m, false)
            when {
                active -> toggle(generation)
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED -> {
                    if (cameraPermissionAllowed(context)) {
                        toggle(generation)
                    } else {
                        showCameraPermissionDialog = true
                    }
                }
                else -> {
                    // The context is stored before the prompt launches, so the result callback can
                    // tell which request it answers.
                    pendingCameraAction.value = generation
                    cameraPermissionLauncher.launch(
                        android.Manifest.permission.CAMERA
                    )
                }
            }
        },
        modifier = Modifier
            .size(48.dp)
            .semantics {
                contentDescription = cameraLabel
                selected = active
            },
        enabled = m.voiceChannel > 0 && !busy,
        shape = RoundedCornerShape(16.dp)
    ) {
        // While busy, a spinner replaces the camera icon.
        if (busy) {
            BusySpinner(
                Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            StateIcon(
                if (active) {
                    InoriIcons.videocam
                } else {
                    InoriIcons.videocamOff
                },
                null
            )
        }
    }
}
