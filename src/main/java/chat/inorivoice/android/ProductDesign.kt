/*
 * Supplies the app's Compose Material 3 design tokens: a reduced-motion flag, a fixed type scale,
 * and light or dark color schemes. rememberReducedMotion merges an explicit preference with the
 * system animator setting, and re-reads that setting whenever it changes. LocalReducedMotion
 * carries such a flag down the tree. productColors returns either one fixed light palette or a
 * dark palette whose background and surface come from the theme string. The ColorScheme extensions
 * derive extra tokens from whichever scheme is active.
 */
package chat.inorivoice.android

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * When the provided value changes, everything under the provider recomposes. Code with no provider
 * above it reads false.
 */
internal val LocalReducedMotion = staticCompositionLocalOf { false }

/**
 * Returns true when reduced motion is requested explicitly or system animations
 * are disabled, tracking changes to the animator duration scale setting.
 */
@Composable
internal fun rememberReducedMotion(explicit: Boolean): Boolean {
  val context = LocalContext.current
  // Kept in remembered state so the observer can update it and trigger recomposition. It is seeded
  // with the current value, so the first frame is correct before any change arrives.
  val systemEnabled = remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
  DisposableEffect(context) {
    // Callbacks run on the main looper, so the state write happens on the main thread.
    val observerHandler = Handler(Looper.getMainLooper())
    val observer = object : ContentObserver(observerHandler) {
      override fun onChange(selfChange: Boolean) {
        systemEnabled.value = ValueAnimator.areAnimatorsEnabled()
      }
    }
    // Only changes to the animator duration scale trigger a re-read. The value itself always comes
    // from areAnimatorsEnabled.
    context.contentResolver.registerContentObserver(
      Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
      false,
      observer,
    )
    // Unregistering on dispose, including when the context changes and the effect restarts, stops
    // the old observer from outliving the composition.
    onDispose { context.contentResolver.unregisterContentObserver(observer) }
  }
  // An explicit true always wins. Otherwise the result follows the system: for example, explicit
  // false with animators disabled yields true.
  return explicit || !systemEnabled.value
}

/**
 * Every style goes through type(), so all of them share sans-serif and zero letter spacing. For
 * example, bodyLarge is 15sp text on a 22sp line.
 */
val ProductTypography = Typography(
  displayLarge = type(36, 44, FontWeight.Bold),
  displayMedium = type(32, 40, FontWeight.Bold),
  displaySmall = type(28, 36, FontWeight.SemiBold),
  headlineLarge = type(28, 36, FontWeight.SemiBold),
  headlineMedium = type(24, 32, FontWeight.SemiBold),
  headlineSmall = type(22, 28, FontWeight.SemiBold),
  titleLarge = type(20, 28, FontWeight.SemiBold),
  titleMedium = type(16, 24, FontWeight.SemiBold),
  titleSmall = type(14, 20, FontWeight.SemiBold),
  bodyLarge = type(15, 22),
  bodyMedium = type(14, 20),
  bodySmall = type(12, 18),
  labelLarge = type(14, 20, FontWeight.Medium),
  labelMedium = type(12, 18, FontWeight.Medium),
  labelSmall = type(11, 16, FontWeight.Medium),
)

/**
 * The theme is only consulted for dark schemes. A light request returns the same palette for any
 * theme.
 */
fun productColors(light: Boolean, theme: String): ColorScheme {
  if (light) return lightColorScheme(
    primary = Color(0xFF5147BE),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE5E2FF),
    onPrimaryContainer = Color(0xFF30286B),
    inversePrimary = Color(0xFFC2BDFF),
    secondary = Color(0xFF596377),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3E8F2),
    onSecondaryContainer = Color(0xFF30394C),
    tertiary = Color(0xFF87506F),
    onTertiary = Color.White,
    background = Color(0xFFF4F6FB),
    onBackground = Color(0xFF222735),
    surface = Color.White,
    onSurface = Color(0xFF222735),
    surfaceVariant = Color(0xFFE9EDF6),
    onSurfaceVariant = Color(0xFF596377),
    surfaceTint = Color(0xFF5147BE),
    inverseSurface = Color(0xFF2A2F3B),
    inverseOnSurface = Color(0xFFF4F5FA),
    error = Color(0xFFAD2841),
    onError = Color.White,
    errorContainer = Color(0xFFF8E1E7),
    onErrorContainer = Color(0xFF79182B),
    outline = Color(0xFF727D92),
    outlineVariant = Color(0xFFD3D9E6),
    surfaceContainer = Color(0xFFEFF2F8),
    surfaceContainerHigh = Color(0xFFE9EDF6),
    surfaceContainerHighest = Color(0xFFE3E8F2),
    surfaceContainerLow = Color(0xFFF8F9FC),
    surfaceContainerLowest = Color.White,
  )
  // Only "onyx" and "ash" are matched. Any other string, including an empty one, gets the default
  // dark colors.
  val background = when(theme) { "onyx" -> Color.Black; "ash" -> Color(0xFF202225); else -> Color(0xFF171921) }
  val surface = when(theme) { "onyx" -> Color(0xFF101012); "ash" -> Color(0xFF2B2D31); else -> Color(0xFF20232D) }
  // Container tones are mixed from the chosen background and surface: High is 4.5% toward white,
  // Highest 9%, Low 55% from background to surface, and Lowest 18% toward black. With onyx the
  // background is already black, so Lowest stays black.
  return darkColorScheme(
    primary = Color(0xFFC2BDFF),
    onPrimary = Color(0xFF29245A),
    primaryContainer = Color(0xFF454076),
    onPrimaryContainer = Color(0xFFE8E5FF),
    inversePrimary = Color(0xFF5147BE),
    secondary = Color(0xFFB4BDCE),
    onSecondary = Color(0xFF20232D),
    secondaryContainer = Color(0xFF343A4B),
    onSecondaryContainer = Color(0xFFE1E6F2),
    tertiary = Color(0xFFE4ABCD),
    onTertiary = Color(0xFF432C3B),
    background = background,
    onBackground = Color(0xFFF4F5FA),
    surface = surface,
    onSurface = Color(0xFFF4F5FA),
    surfaceVariant = lerp(surface, Color.White, 0.045f),
    onSurfaceVariant = Color(0xFFB4BDCE),
    surfaceTint = Color(0xFFC2BDFF),
    inverseSurface = Color(0xFFE9EDF6),
    inverseOnSurface = Color(0xFF222735),
    error = Color(0xFFFFA8B5),
    onError = Color(0xFF531B28),
    errorContainer = Color(0xFF412730),
    onErrorContainer = Color(0xFFFFDCE2),
    outline = Color(0xFF8F9AAF),
    outlineVariant = Color(0xFF424B5E),
    surfaceContainer = surface,
    surfaceContainerHigh = lerp(surface, Color.White, 0.045f),
    surfaceContainerHighest = lerp(surface, Color.White, 0.09f),
    surfaceContainerLow = lerp(background, surface, 0.55f),
    surfaceContainerLowest = lerp(background, Color.Black, 0.18f),
  )
}

/**
 * At alpha 0.97, content behind the bar shows through only faintly.
 */
val ColorScheme.floatingBarColor: Color get() = surfaceContainerHigh.copy(alpha = 0.97f)
/**
 * A new 1dp BorderStroke is built on every read.
 */
val ColorScheme.controlEdge: BorderStroke get() = BorderStroke(1.dp, outlineVariant.copy(alpha = 0.68f))
/**
 * Tints surfaceContainerHigh 6.5% toward primary, so the highlight follows the active scheme.
 */
val ColorScheme.selectedRowColor: Color get() = lerp(surfaceContainerHigh, primary, 0.065f)

/**
 * Sizes are whole sp values, and the weight defaults to Normal for body styles.
 */
private fun type(size: Int, line: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
  fontFamily = FontFamily.SansSerif,
  fontWeight = weight,
  fontSize = size.sp,
  lineHeight = line.sp,
  letterSpacing = 0.sp,
)
