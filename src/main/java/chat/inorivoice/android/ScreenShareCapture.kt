/*
 * Returns the default display's size in pixels, or null when there is no display or only a zero
 * size.
 */
package chat.inorivoice.android

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.WindowManager

fun screenShareDisplaySize(context: Context): ScreenShareDimensions? {
    val display = context.getSystemService(DisplayManager::class.java)!!
        .getDisplay(Display.DEFAULT_DISPLAY) ?: return null
    // From API 30, the maximum window bounds of a window context on that display are used. A
    // failure or empty bounds falls through to the deprecated real-size query.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        runCatching {
            val windowContext = context.createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION, null)
            windowContext.getSystemService(WindowManager::class.java)!!
                .maximumWindowMetrics.bounds
        }.getOrNull()?.takeIf { it.width() > 0 && it.height() > 0 }
            ?.let { return ScreenShareDimensions(it.width(), it.height()) }
    }
    val legacySize = Point()
    @Suppress("DEPRECATION")
    display.getRealSize(legacySize)
    return legacySize.takeIf { it.x > 0 && it.y > 0 }?.let {
        ScreenShareDimensions(it.x, it.y)
    }
}
