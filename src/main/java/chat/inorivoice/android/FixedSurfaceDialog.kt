/*
 * Shows Compose content in full-window dialogs that draw under the system bars and keep the
 * caller's density and inset source. FixedWindowDialog opens the platform Dialog and passes the
 * caller's density, inset value and modifier to FixedWindowDialogContent. FixedSurfaceDialog
 * centres padded content on it, FixedConfirmationDialog builds on FixedSurfaceDialog, and
 * BottomSurfaceDialog fills the window with an optional slide-in offset.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Defaults to null, so callers that provide nothing pass null insets into the dialog content.
 */
internal val LocalFixedWindowInsets = staticCompositionLocalOf<WindowInsets?> { null }

@Composable
internal fun FixedSurfaceDialog(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    FixedWindowDialog(onDismissRequest) {
        BoxWithConstraints(
            modifier = Modifier.padding(12.dp),
            contentAlignment = Alignment.Center,
            content = FixedSurfaceDialogContent(content)
        )
    }
}

@Composable
internal fun BottomSurfaceDialog(
    onDismissRequest: () -> Unit,
    animated: Boolean = false,
    alpha: Float = 1f,
    color: Color = Color.Unspecified,
    content: @Composable ColumnScope.() -> Unit
) {
    // Wrapped in State so the content reads the newest onDismissRequest without being rebuilt.
    val currentDismiss = rememberUpdatedState(onDismissRequest)
    // Reduced motion overrides the flag, so animated=true with reduced motion on never slides.
    val useAnimation = animated && !LocalReducedMotion.current
    // Slides from 1 to 0 when animating, otherwise starts at rest.
    val offset = remember { Animatable(if (useAnimation) 1f else 0f) }
    // Keyed on useAnimation, so if it turns false mid-slide the effect restarts and snaps the
    // offset to rest.
    LaunchedEffect(useAnimation) {
        if (useAnimation) offset.animateTo(0f, tween(220)) else offset.snapTo(0f)
    }
    FixedWindowDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.fillMaxSize(),
        content = BottomSurfaceDialogContent(
            currentDismiss,
            alpha,
            useAnimation,
            offset,
            color,
            content
        )
    )
}

@Composable
internal fun FixedWindowDialog(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Read here, in the caller's composition, so the value provided inside the dialog window is
    // the caller's.
    val density = LocalDensity.current
    // Captured before Dialog for the same reason as density.
    val windowInsets = LocalFixedWindowInsets.current
    // Without default width and with decorFitsSystemWindows off, the window can span the screen
    // and drawing goes under the bars.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Keep the caller's density inside the dialog window.
        CompositionLocalProvider(LocalDensity provides density) {
            FixedWindowDialogContent(windowInsets, modifier, content)
        }
    }
}

@Composable
internal fun FixedConfirmationDialog(
    title: String,
    onDismissRequest: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    FixedSurfaceDialog(onDismissRequest = onDismissRequest) {
        // The extra box gives the confirmation content its own size constraints inside the padded
        // surface.
        BoxWithConstraints {
            FixedConfirmationDialogContent(title, content, actions)
        }
    }
}

/**
 * Inside the dialog window, hands the caller's insets on through LocalFixedWindowInsets, so the
 * surfaces below and any dialog opened from the content see the caller's inset source. The window
 * spans the screen, so the modifier decides how much of it the box takes.
 */
@Composable
internal fun FixedWindowDialogContent(
    windowInsets: WindowInsets?,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalFixedWindowInsets provides windowInsets) {
        Box(modifier, contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * The centred surface of FixedSurfaceDialog: at most 560dp wide, kept clear of the system bars
 * and the keyboard by the caller's insets, or by the window's safe-drawing insets when there are
 * none. The content brings its own padding.
 */
internal fun FixedSurfaceDialogContent(
    content: @Composable ColumnScope.() -> Unit
): @Composable BoxWithConstraintsScope.() -> Unit = {
    Surface(
        Modifier
            .windowInsetsPadding(LocalFixedWindowInsets.current ?: WindowInsets.safeDrawing)
            .widthIn(max = 560.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(content = content)
    }
}

/**
 * The sheet of BottomSurfaceDialog, at the bottom of the full window. A tap outside the sheet
 * lands on the box behind it and dismisses; taps on the sheet stay with the sheet. The sheet is
 * moved down by offset times its height while animated, and alpha scales its color, which is
 * surfaceContainerLow when color is unspecified.
 */
internal fun BottomSurfaceDialogContent(
    dismiss: State<() -> Unit>,
    alpha: Float,
    animated: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    color: Color,
    content: @Composable ColumnScope.() -> Unit
): @Composable () -> Unit = {
    val insets = LocalFixedWindowInsets.current ?: WindowInsets.safeDrawing
    val sheetColor = if (color == Color.Unspecified) MaterialTheme.colorScheme.surfaceContainerLow else color
    // Remembered, so a recomposition does not hand pointerInput a new handler and restart it.
    val tapHandler = remember(dismiss) { BottomSurfaceDialogTapHandler(dismiss) }
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.matchParentSize().pointerInput(dismiss, tapHandler))
        Surface(
            Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(insets.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .graphicsLayer { if (animated) translationY = offset.value * size.height },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = sheetColor.copy(alpha = sheetColor.alpha * alpha),
        ) {
            Column(Modifier.windowInsetsPadding(insets.only(WindowInsetsSides.Bottom)), content = content)
        }
    }
}

/**
 * The body of FixedConfirmationDialog: the title, then the content, which scrolls when the
 * surface is too short for it, then the actions in a row at the end.
 */
@Composable
internal fun BoxWithConstraintsScope.FixedConfirmationDialogContent(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
    actions: @Composable () -> Unit
) {
    Column(Modifier.heightIn(max = maxHeight).padding(24.dp)) {
        Text(title, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            actions()
        }
    }
}
