/*
 * Watches the default display on devices below API level 34 and calls resize whenever its size
 * changes. start seeds the last known size, registers on the main looper and checks once right
 * away. onDisplayChanged drops duplicate sizes, and close unregisters for good. All three are
 * synchronized, so a callback cannot run partway through close.
 */
package chat.inorivoice.android

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display

internal class LegacyScreenShareDisplayMonitor(
    private val context: Context,
    private val resize: (Int, Int) -> Unit,
) : DisplayManager.DisplayListener {
    private val manager = context.getSystemService(DisplayManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seeded by start, so a first reading equal to the initial size does not trigger resize.
     */
    private var lastSize: ScreenShareDimensions? = null
    private var closed = false
    private var registered = false

    @Synchronized
    fun start(initial: ScreenShareDimensions) {
        // Does nothing after close, when already registered, or on API 34 and later, so a closed
        // monitor cannot be restarted.
        if (closed || registered || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        lastSize = initial
        manager.registerDisplayListener(this, handler)
        registered = true
        // Catches any size change made between capturing the initial size and registering.
        onDisplayChanged(Display.DEFAULT_DISPLAY)
    }

    override fun onDisplayAdded(displayId: Int) = Unit
    override fun onDisplayRemoved(displayId: Int) = Unit

    @Synchronized
    override fun onDisplayChanged(displayId: Int) {
        if (closed || !registered || displayId != Display.DEFAULT_DISPLAY) return
        // When no size can be read, the event is ignored and lastSize is kept.
        val size = screenShareDisplaySize(context) ?: return
        if (size == lastSize) return
        lastSize = size
        resize(size.width, size.height)
    }

    @Synchronized
    fun close() {
        closed = true
        if (registered) manager.unregisterDisplayListener(this)
        registered = false
    }
}
