/*
 * Shared Compose motion and status pieces: modifiers that turn a drag in one horizontal direction
 * into a back gesture, slide pages in according to navigation direction, hide the keyboard on
 * message scrolling and freeze inactive pages, plus screens for channel loading, startup, updates
 * and reconnection. The back gesture runs from swipeBack through directionalHorizontalSwipe, which
 * reports distance and container width, into a PageExit, and shouldCompleteSwipe decides on
 * release whether onBack fires. navigationMotion remembers the last route shown for each PageExit,
 * so it can tell entering a child from returning to a parent. Reduced motion snaps every animation
 * to its end.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Active pages get the modifier back unchanged. Inactive pages lose their semantics and consume
 * every pointer change on the Initial pass, so children only ever see events that are already
 * consumed.
 */
fun Modifier.inactivePage(inactive: Boolean): Modifier {
    if (!inactive) return this
    // 非活动页面：清除无障碍语义并吞掉所有触摸事件
    return clearAndSetSemantics { }.pointerInput(Unit) {
        awaitPointerEventScope {
            // The loop never exits on its own. It stops only when the pointerInput coroutine is
            // cancelled, for example when inactive turns false and the plain modifier replaces
            // this one.
            while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}

/**
 * Turns a rightward drag into an interactive back gesture on this PageExit. beginDrag decides
 * whether a gesture may start, each move calls drag with the distance as a fraction of the width,
 * and release or cancellation calls finishDrag with the completion verdict, the current
 * interactive flag and the newest onBack.
 */
@Composable
fun PageExit.swipeBack(enabled: Boolean, interactive: Boolean = true, onBack: () -> Unit): Modifier {
    // Updated states let the remembered lambdas below read the latest onBack and interactive
    // values without being rebuilt on every recomposition.
    val back = rememberUpdatedState(onBack)
    val canSwipe = rememberUpdatedState(interactive)
    // Disabled means no pointer handler is installed at all, rather than a handler that ignores
    // input.
    if (!enabled) return Modifier
    return directionalHorizontalSwipe(
        direction = 1f,
        enabled = remember(this) { { beginDrag() } },
        onDrag = remember(this) { { distance: Float, width: Float -> drag(distance / width.coerceAtLeast(1f)) } },
        onStop = remember(this, canSwipe, back) { { distance: Float, width: Float, velocity: Float, cancelled: Boolean ->
            finishDrag(!cancelled && shouldCompleteSwipe(distance, width, velocity), canSwipe.value, back.value)
        } },
    )
}

/**
 * Completes after a third of the width, or after 8% with a fling above 700 dp/s, but never while
 * moving back faster than 300 dp/s or with zero width. Width 400: distance 40 at 800 dp/s
 * completes; distance 140 at -400 dp/s does not.
 */
fun shouldCompleteSwipe(distance: Float, width: Float, velocityDp: Float): Boolean =
    width > 0f && velocityDp > -300f && (distance >= width * 0.33f || (distance >= width * 0.08f && velocityDp > 700f))

/**
 * Recognises a drag toward the sign of direction and claims it by consuming changes on the Initial
 * pass, ahead of children. Distances are multiplied by direction, so positive means toward the
 * gesture; onStop also gets a velocity in dp/s and a cancelled flag.
 */
@Composable
fun directionalHorizontalSwipe(
    direction: Float,
    enabled: () -> Boolean = { true },
    onDrag: (Float, Float) -> Unit,
    onStop: (Float, Float, Float, Boolean) -> Unit,
): Modifier {
    // Latest layout coordinates, read on every event so the width follows resizes; the width is 0
    // until the first positioning.
    var bounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val canDrag = rememberUpdatedState(enabled)
    val dragged = rememberUpdatedState(onDrag)
    val stopped = rememberUpdatedState(onStop)
    // Keyed only on direction, so new callbacks, read through the updated states, never restart a
    // gesture in progress.
    return Modifier.onGloballyPositioned { bounds = it }.pointerInput(direction) {
        awaitEachGesture {
            val touchSlop = viewConfiguration.touchSlop
            val first = awaitFirstDown(pass = PointerEventPass.Initial)
            val pointer = first.id
            var total = Offset.Zero
            var lastDragX = 0f
            // Seeding the tracker with the down position gives the first move a reference point
            // for velocity.
            val tracker = VelocityTracker().apply { addPosition(first.uptimeMillis, first.position) }
            // Each gesture is decided once. After rejection every later event passes through
            // untouched until the pointer lifts.
            var swiping = false
            var rejected = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val width = bounds?.size?.width?.toFloat() ?: 0f
                val change = event.changes.firstOrNull { it.id == pointer }
                // A gesture that never started ends here without calling onStop.
                if (change == null) {
                    // 跟踪的触点消失时取消进行中的滑动
                    if (swiping) stopped.value(lastDragX * direction, width, 0f, true)
                    return@awaitEachGesture
                }
                // total is the whole displacement since the down, so the slop tests look at
                // overall movement rather than single steps.
                total += change.positionChange()
                tracker.addPosition(change.uptimeMillis, change.position)
                if (!change.pressed) {
                    if (swiping) {
                        // The tracker's px/s value becomes dp/s, signed by direction, to match the
                        // thresholds in shouldCompleteSwipe.
                        val velocity = tracker.calculateVelocity().x.toDp().value * direction
                        stopped.value(lastDragX * direction, width, velocity, false)
                    }
                    return@awaitEachGesture
                }
                if (!rejected && !swiping) {
                    // A change that is already consumed belongs to another handler, so this
                    // gesture gives it up.
                    if (change.isConsumed) rejected = true else {
                        val horizontal = abs(total.x) > touchSlop
                        val pointsRight = total.x * direction > 0f
                        // Needs the slop passed, the right side and a horizontal movement over
                        // 1.15 times the vertical. With an 8 px slop, (20, 15) qualifies. (20, 18)
                        // fails the ratio and is rejected below, because 18 exceeds the slop.
                        val intended = horizontal && pointsRight && abs(total.x) > abs(total.y) * 1.15f
                        when {
                            // A horizontal drag the wrong way is left to other handlers.
                            horizontal && !pointsRight -> rejected = true
                            intended -> {
                                // canDrag is asked only once, when the gesture would start. False
                                // rejects the whole gesture.
                                if (canDrag.value()) {
                                    swiping = true
                                    lastDragX = total.x
                                    // The reported distance is clamped at 0 if the finger moves
                                    // back past the start. lastDragX keeps the raw value, which
                                    // onStop receives unclamped.
                                    dragged.value((lastDragX * direction).coerceAtLeast(0f), width)
                                    // Consuming from the first captured move keeps children from
                                    // handling the same drag.
                                    change.consume()
                                } else {
                                    rejected = true
                                }
                            }
                            // Vertical movement past the slop before any horizontal intent is
                            // treated as a scroll and rejected.
                            abs(total.y) > touchSlop -> rejected = true
                        }
                    }
                } else if (swiping) {
                    // Once captured, every move is reported and consumed, whatever its direction.
                    lastDragX = total.x
                    dragged.value((lastDragX * direction).coerceAtLeast(0f), width)
                    change.consume()
                }
            }
        }
    }
}

/**
 * Hides the soft keyboard and clears focus when a user-driven vertical scroll passes this
 * nested-scroll node. It returns Offset.Zero, so the scroll itself is unaffected.
 */
@Composable
fun dismissKeyboardOnMessageScroll(): Modifier {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Keyed on the controller and focus manager, so the connection is rebuilt when either changes.
    return Modifier.nestedScroll(remember(keyboard, focus) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user input with a vertical part counts. Flings and programmatic
                // scrolls arrive with other sources and leave focus alone.
                if (source == NestedScrollSource.UserInput && available.y != 0f) {
                    keyboard?.hide()
                    focus.clearFocus()
                }
                return Offset.Zero
            }
        }
    })
}

/**
 * One PageExit per composition scope. The SideEffect pushes the current reduced-motion flag after
 * every successful composition.
 */
@Composable
fun rememberPageExit(): PageExit {
    val scope = rememberCoroutineScope()
    val exit = remember(scope) { PageExit(scope) }
    val reducedMotion = LocalReducedMotion.current
    SideEffect { exit.reducedMotion = reducedMotion }
    return exit
}

/**
 * Entrance animation for a page, driven by how the new route relates to the route shown before it.
 */
@Composable
fun navigationMotion(
    route: String,
    root: Boolean = false,
    exit: PageExit? = null,
    parent: String? = null,
): Modifier {
    val reducedMotion = LocalReducedMotion.current
    val pageBackground = MaterialTheme.colorScheme.background
    // Holds the last route on screen and its parent for this exit. A root starts with an empty
    // route.
    val presented = remember(exit) { PresentedRoute(if (root) "" else route, parent) }
    // -1：返回到上级页面；1：进入子页面；0：其他
    val direction = remember(exit, route) {
        when {
            presented.route == route -> 0
            presented.parent == route -> -1
            parent == presented.route -> 1
            else -> 0
        }
    }
    // Starts settled at 1 under reduced motion, for an unchanged route, for a sideways change
    // while the exit is returning, and for empty or "root" routes.
    val progress = remember(exit, route) {
        Animatable(if (reducedMotion || presented.route == route || (direction == 0 && exit?.isReturning == true) || route.isEmpty() || route == "root") 1f else 0f)
    }
    // Runs after commit, so the direction and progress computed above still compared against the
    // previous route. consumeReturn is called once per route change.
    SideEffect {
        if (presented.route != route) {
            presented.route = route
            exit?.consumeReturn()
        }
        presented.parent = parent
    }
    LaunchedEffect(progress, reducedMotion) {
        if (reducedMotion) {
            progress.snapTo(1f)
        } else if (progress.value < 1f) {
            // Sideways changes slide a full width in 230 ms; parent and child moves shift only 24
            // dp in 140 ms.
            progress.animateTo(1f, tween(if (direction == 0) 230 else 140, easing = FastOutSlowInEasing))
        }
    }
    // 页面位移或拖动返回期间绘制不透明底色
    return Modifier.drawBehind {
        if (direction != 0 || (parent != null && (exit?.dragProgress != null || (exit?.progress?.value ?: 0f) > 0f))) drawRect(pageBackground)
    }.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // Direction 0 enters from a full width to the right. A child shifts 24 dp from the right,
        // a parent 24 dp from the left. At progress 0.5 with 72 px for 24 dp, a parent sits at -36
        // px.
        val distance = if (direction == 0) placeable.width else direction * 24.dp.roundToPx()
        layout(placeable.width, placeable.height) {
            // progress is read only inside placement, so animation frames redo placement, not
            // composition or measurement.
            val offset = if (reducedMotion) 0 else ((1f - progress.value) * distance).toInt()
            placeable.placeWithLayer(offset, 0)
        }
    }
}

/**
 * Channel body while messages load, or after loading failed, with a retry button.
 */
@Composable
fun ChannelLoading(m: InoriModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        if (m.channelLoading) {
            BusySpinner(Modifier.size(32.dp), strokeWidth = 3.dp)
            Text(
                if (m.showReconnecting) m.t("正在恢复连接…", "Reconnecting…") else m.t("正在加载频道…", "Loading channel…"),
                modifier = Modifier.padding(top = 18.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            Icon(InoriIcons.cloudOff, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // The failure text is built from channelLoadError through displayFeedback.
            Text(displayFeedback(m, m.channelLoadError), Modifier.padding(vertical = 16.dp))
            Button(onClick = m::retryMessageLoad) { Text(m.t("重新加载", "Retry loading")) }
        }
    }
}

/**
 * Launch screen: a progress bar while the session is restored; on failure, a retry button and a
 * way to sign in with another account.
 */
@Composable
fun StartupScreen(m: InoriModel) {
    val shell = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(shell.background, shell.surface))),
        contentAlignment = Alignment.Center) {
        Box(Modifier.size(250.dp).background(
            Brush.radialGradient(listOf(shell.primary.copy(alpha = .08f), Color.Transparent)), CircleShape),
        )
        Column(Modifier.padding(32.dp).widthIn(max = 330.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Image(painterResource(R.drawable.inori_icon), "Inori", Modifier.size(84.dp).clip(RoundedCornerShape(24.dp)))
            BrandWordmark()
            Text(m.t("和朋友，在同一个频道", "With friends, on the same channel"), color = shell.onSurfaceVariant)
            if (m.startupFailed) {
                Text(
                    m.t("暂时无法恢复登录，请检查网络后重试。", "Unable to restore your session. Check your connection and retry."),
                    color = shell.onSurface,
                )
                Button(onClick = m::restore, modifier = Modifier.fillMaxWidth()) {
                    Text(m.t("重新连接", "Try again"))
                }
                TextButton(onClick = { m.startupFailed = false }) {
                    Text(m.t("使用其他账号登录", "Sign in with another account"))
                }
            } else {
                BusyBar(
                    Modifier.width(140.dp).padding(top = 16.dp).clip(CircleShape),
                    shell.primary,
                    shell.surfaceVariant,
                )
                Text(m.t("正在准备你的空间…", "Preparing your space…"),
                    color = shell.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Dialog offering the pending release. It closes once u.release is cleared.
 */
@Composable
fun UpdatePrompt(m: InoriModel) {
    val u = m.updates
    val context = LocalContext.current
    val r = u.release
    // key(r) discards the dialog's state when a different release object arrives.
    if (r != null) key(r) {
        val desc = m.t("发现新版本 ", "Update available ") + r.s("version")
        // Dismissal and every action check that r is still the current release and no download is
        // running, so stale clicks do nothing.
        FixedConfirmationDialog(desc, { if (u.release === r && !u.downloading) u.release = null }, {
            TextButton(
                onClick = { if (u.release === r && !u.downloading) u.release = null },
                enabled = !u.downloading,
            ) {
                Text(m.t("稍后", "Later"))
            }
            Button(
                onClick = {
                    if (u.release === r && !u.downloading) {
                        if (u.installer != null) { // 不在语音频道或通话中时才安装
                            if (m.voiceChannel == 0 && m.privateCall == null) u.install(context)
                        } else m.run { u.download(r) }
                    }
                },
                enabled = !u.downloading && (u.installer == null || m.voiceChannel == 0 && m.privateCall == null),
            ) { Text(if (u.installer != null) m.t("安装", "Install") else m.t("立即更新", "Update now")) }
        }) {
            Text(m.t("更新会保留账号与设置。安装时应用会重启，请先结束通话。",
                "Your account and settings are kept. Installation restarts the app; finish your call first."))
            if (u.downloading) {
                LinearProgressIndicator({ u.progress }, Modifier.fillMaxWidth())
                // Progress is a fraction from 0 to 1; 0.456 shows "45%".
                Text("${(u.progress * 100).toInt()}%")
            }
            if (!u.message.isBlank()) {
                Text(u.localizedMessage(m.english))
            }
        }
    }
}

/**
 * Reconnection banner, shown only when logged in and showReconnecting is set.
 */
@Composable
fun ConnectionRecoveryStatus(m: InoriModel, retry: () -> Unit = m::checkConnection) {
    if (!m.loggedIn || !m.showReconnecting) return
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // A polite live region makes screen readers announce the message when it appears.
            Text(
                m.t("连接中断，正在尝试恢复。", "Connection interrupted. Trying to reconnect."),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = retry, modifier = Modifier.align(Alignment.End)) {
                Text(m.t("重试", "Retry"))
            }
        }
    }
}
