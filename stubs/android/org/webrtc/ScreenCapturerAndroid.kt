/*
 * Stand-in for org.webrtc.ScreenCapturerAndroid of the WebRTC Android SDK (io.github.webrtc-sdk:
 * android), which renders a MediaProjection's virtual display into the native texture helper that
 * cannot load here. Only the members the app calls, with the real names and signatures. Like the
 * real capturer it takes the projection from the permission result on startCapture (the system
 * may give none here) and registers the caller's callback on it; while capturing it hands a blank
 * I420 frame of the capture size to the observer every 1/framerate s, and stopCapture stops the
 * projection and reports onStop as the real one does.
 */
package org.webrtc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) : VideoCapturer {
    private var context: Context? = null
    private var observer: CapturerObserver? = null
    private var timer: ScheduledExecutorService? = null
    @Volatile private var size = 0 to 0
    @Volatile var mediaProjection: MediaProjection? = null
        private set
    override val isScreencast = true

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
        this.context = context
        observer = capturerObserver
    }

    @Synchronized override fun startCapture(width: Int, height: Int, framerate: Int) {
        val target = checkNotNull(observer) { "initialize must be called first" }
        mediaProjection = runCatching {
            context?.getSystemService(MediaProjectionManager::class.java)?.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData)
        }.getOrNull()?.also { it.registerCallback(mediaProjectionCallback, Handler(Looper.getMainLooper())) }
        size = width to height
        target.onCapturerStarted(true)
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInScreenCapturer").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                val (w, h) = size
                target.onFrameCaptured(VideoFrame(blankI420(w, h), 0, System.nanoTime()))
            }, 0, 1000L / framerate.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        size = width to height
    }

    @Synchronized override fun stopCapture() {
        val running = timer ?: return
        running.shutdownNow()
        timer = null
        observer?.onCapturerStopped()
        runCatching { mediaProjection?.stop() }
        mediaProjection = null
    }

    override fun dispose() { stopCapture() }
}

/** A blank I420 picture of [width] x [height], as a frame's buffer (the consumed video of the mediasoup stand-in sends these too). */
internal fun blankI420(width: Int, height: Int): VideoFrame.Buffer {
    val chroma = (width + 1) / 2
    val rows = (height + 1) / 2
    return JavaI420Buffer.wrap(
        width, height,
        ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chroma * rows), chroma,
        ByteBuffer.allocateDirect(chroma * rows), chroma,
        null,
    )
}
