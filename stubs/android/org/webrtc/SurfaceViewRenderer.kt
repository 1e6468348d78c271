/*
 * Stand-in for org.webrtc.SurfaceViewRenderer of the WebRTC Android SDK (io.github.webrtc-sdk:
 * android), whose real EglRenderer opens an EGL context on the shared native one, which cannot
 * exist here. Only the members the app calls, with the real names and signatures. It draws
 * nothing; like the real renderer it reports the first frame and every change of the frame's
 * size and rotation to the RendererEvents given to init, until it is released.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    @Volatile private var events: RendererCommon.RendererEvents? = null
    private var first = true
    private var width = 0
    private var height = 0
    private var rotation = 0

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        first = true
    }

    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setMirror(mirror: Boolean) {}
    fun release() { events = null }

    @Synchronized override fun onFrame(frame: VideoFrame) {
        val listener = events ?: return
        if (first) { first = false; listener.onFirstFrameRendered() }
        if (frame.buffer.width != width || frame.buffer.height != height || frame.rotation != rotation) {
            width = frame.buffer.width; height = frame.buffer.height; rotation = frame.rotation
            listener.onFrameResolutionChanged(width, height, rotation)
        }
    }
}
