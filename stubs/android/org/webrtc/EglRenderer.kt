/*
 * Stand-in for org.webrtc.EglRenderer of the WebRTC Android SDK (io.github.webrtc-sdk:android),
 * which draws frames with OpenGL ES on an EGL context shared with the native one, which cannot
 * exist here. Only the members the app calls, with the real names and signatures. Like the real
 * renderer it takes frames as a VideoSink once initialized and puts one picture per frame on its
 * output surface, at most setFpsReduction's rate, until it is released; the picture is a plain
 * black fill, as there is no GL here to draw the frame's pixels.
 */
package org.webrtc

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Surface

open class EglRenderer(protected val name: String) : VideoSink {
    private val lock = Any()
    private var initialized = false
    private var surface: Surface? = null
    /** A surface made here on a SurfaceTexture, which release frees. */
    private var ownSurface: Surface? = null
    private var minFrameIntervalNs = 0L
    private var lastFrameNs = 0L

    @JvmOverloads
    fun init(
        sharedContext: EglBase.Context?,
        configAttributes: IntArray,
        drawer: RendererCommon.GlDrawer,
        usePresentationTimeStamp: Boolean = false,
    ) = synchronized(lock) { initialized = true }

    fun createEglSurface(surface: Surface?) = synchronized(lock) { this.surface = surface }

    fun createEglSurface(surfaceTexture: SurfaceTexture) = synchronized(lock) {
        surface = Surface(surfaceTexture).also { ownSurface = it }
    }

    fun setLayoutAspectRatio(layoutAspectRatio: Float) {}

    /** As in the real renderer: 0 or less draws nothing, infinity draws every frame. */
    fun setFpsReduction(fps: Float) = synchronized(lock) {
        minFrameIntervalNs = if (fps <= 0f) Long.MAX_VALUE else (1_000_000_000L / fps).toLong()
    }

    fun release() = synchronized(lock) {
        initialized = false
        surface = null
        ownSurface?.release()
        ownSurface = null
    }

    override fun onFrame(frame: VideoFrame) = synchronized(lock) {
        val target = surface?.takeIf { initialized } ?: return
        val now = System.nanoTime()
        if (minFrameIntervalNs == Long.MAX_VALUE || (lastFrameNs != 0L && now - lastFrameNs < minFrameIntervalNs)) return
        lastFrameNs = now
        // A surface its owner already released takes no picture, as the real renderer only logs that.
        runCatching { target.lockCanvas(null).also { it.drawColor(Color.BLACK) }.let(target::unlockCanvasAndPost) }
        Unit
    }
}
