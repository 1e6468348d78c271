/*
 * Shows Compose content in full-window dialogs that draw under the system bars and keep the
 * caller's density and inset source. FixedWindowDialog opens the platform Dialog and passes the
 * caller's density, inset value and modifier to FixedWindowDialogContent. FixedSurfaceDialog
 * centres padded content on it, FixedConfirmationDialog builds on FixedSurfaceDialog, and
 * BottomSurfaceDialog fills the window with an optional slide-in offset.
 */
package chat.inorivoice.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
