/*
 * Builds the app's top-level Compose UI: a theme wrapper and a shared icon button. InoriTheme
 * reads the model's theme token and reduced-motion setting, styles the system bars and provides
 * colors, typography, shapes and the motion flag. InoriUi wraps the root screen, dialogs and link
 * hosts in that theme and surfaces model errors as snackbars. Glyph reads the motion flag to
 * decide whether to animate its press feedback.
 */
package chat.inorivoice.android

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

/**
 * The app's start: takes the model from the application (creating it, and restoring a saved
 * session, on the first start), shows InoriUi, and hands https links to the link handlers.
 */
class MainActivity : ComponentActivity() {
    private lateinit var m: InoriModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as InoriApp
        m = app.model ?: InoriModel(app).also { app.model = it; it.restore() }
        consumeLink(intent)
        setContent { InoriUi(m) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumeLink(intent)
    }

    private fun consumeLink(intent: Intent?) {
        if (intent != null && !consumeNavigationIntent(m, intent)) consumeEventIntent(m, intent)
    }

    /** A watched screen can shrink to picture in picture where the device has it, while it is not remote-controlled. */
    fun canOpenScreenPictureInPicture(viewer: RemoteControlViewer?): Boolean =
        viewer != null && viewer.state != RemoteControlSession.State.ACTIVE && !isInPictureInPictureMode &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Enters picture in picture at the screen's aspect, kept within Android's 2.39:1 limit; remote control ends first. */
    fun openScreenPictureInPicture(aspect: Float, viewer: RemoteControlViewer) {
        viewer.stop()
        val ratio = aspect.takeIf { it.isFinite() && it > 0f }?.coerceIn(1f / 2.39f, 2.39f) ?: (16f / 9f)
        pictureAspect = ratio
        val rational = if (ratio < 1f) Rational(1000, (1000 / ratio).roundToInt()) else Rational((ratio * 1000).roundToInt(), 1000)
        enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(rational).build())
    }

    /** The watched screen shown over the page while in picture in picture, and the aspect it was opened at. */
    private var picture: PictureVideoOverlay? = null
    private var pictureAspect = 16f / 9f

    /** Entering picture in picture shows the watched track alone; leaving it releases that view. */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        picture?.let { it.release(); (it.parent as? ViewGroup)?.removeView(it) }
        picture = null
        val track = m.voice.video?.takeIf { isInPictureInPictureMode } ?: return
        picture = PictureVideoOverlay(this, { m.voice.egl.eglBaseContext }, pictureAspect, { m.voice.attachVideo(track, it) }, m.voice::detachVideo)
            .also { addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }
}

@Composable
fun InoriTheme(m: InoriModel, body: @Composable () -> Unit) {
    // Only "pearl" is always light, "system" follows the device's dark mode, and any other token
    // is dark; for example, "system" on a device in dark mode gives light = false.
    val light = m.theme == "pearl" || (m.theme == "system" && !isSystemInDarkTheme())
    val activity = LocalActivity.current
    // SideEffect runs after every successful composition, so the bar icons follow theme changes;
    // with no activity, such as in a preview, it does nothing.
    SideEffect {
        if (activity != null) {
            WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
                // Boja statusnih ikona vođena je tokenom teme ekrana.
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
    }
    val reduceMotion = rememberReducedMotion(m.reduceMotion)
    // Provided as a composition local so Glyph and other descendants read the flag without passing
    // it down.
    CompositionLocalProvider(LocalReducedMotion provides reduceMotion) {
        MaterialTheme(
            colorScheme = productColors(light, m.theme),
            typography = ProductTypography,
            shapes = Shapes(
                extraSmall = RoundedCornerShape(4.dp),
                small = RoundedCornerShape(8.dp),
                medium = RoundedCornerShape(12.dp),
                large = RoundedCornerShape(16.dp),
                extraLarge = RoundedCornerShape(24.dp),
            ),
            content = body,
        )
    }
}

@Composable
fun InoriUi(m: InoriModel) {
    InoriTheme(m) {
        val snack = remember { SnackbarHostState() }
        // Keyed on the message, so each new error shows once, and an empty error shows nothing.
        LaunchedEffect(m.error) { showModelError(m, snack) }
        MobileRoot(m, snack)
        ServerAccessPasswordDialog(m)
        MessageLinkHost(m)
        FriendInviteLinkHost(m)
        m.selectedUser?.let { user -> ProfileSheet(m, user) { m.setSelectedUser(null) } }
        EventLinkHost(m)
        VoiceLinkHost(m)
        m.privateCall?.let { PrivateCallUi(m, it) }
    }
}

@Composable
fun Glyph(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Same as the full overload with enabled set to true.
    Glyph(icon, label, true, onClick)
}

@Composable
fun Glyph(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Blago smanjenje pri pritisku.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val reduceMotion = LocalReducedMotion.current
    // Shrinks to 0.96 while pressed; with reduced motion the target stays 1 and the duration is 0.
    val scale by animateFloatAsState(
        if (pressed && !reduceMotion) 0.96f else 1f,
        tween(if (reduceMotion) 0 else 120),
        label = "press",
    )
    IconButton(
        onClick = onClick,
        enabled = enabled,
        interactionSource = source,
        modifier = Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
        },
    ) {
        StateIcon(icon, label)
    }
}
