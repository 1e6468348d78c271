/*
 * Shows a WebRTC video track in Compose by hosting a SurfaceViewRenderer inside an AndroidView
 * whose size follows the frame's aspect ratio. VideoSurface connects the model's voice session to
 * the generic VideoRenderer, passing the shared EGL context and the attach and detach callbacks.
 * One renderer view is built per track: it is initialised, attached as a sink, and later detached
 * and released when the track changes or the composable leaves. Resolution reports are posted
 * through the view's message queue before they change Compose state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

@Composable
fun VideoSurface(
    model: InoriModel,
    track: VideoTrack,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    zoom: Float = 1f,
    pan: IntOffset = IntOffset.Zero,
    onAspectChanged: (Float) -> Unit = {},
) {
    // The same sink that attach receives is later handed to detach, so the voice session can
    // unhook exactly that renderer.
    VideoRenderer(
        track = track,
        eglContext = model.voice.egl.eglBaseContext,
        modifier = modifier,
        mirror = mirror,
        attach = { sink -> model.voice.attachVideo(track, sink) },
        detach = model.voice::detachVideo,
        onAspectChanged = onAspectChanged,
        zoom = zoom,
        pan = pan,
    )
}

@Composable
fun VideoRenderer(
    track: VideoTrack,
    eglContext: EglBase.Context,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    attach: (VideoSink) -> Unit,
    detach: (VideoSink) -> Unit,
    onAspectChanged: (Float) -> Unit = {},
    zoom: Float = 1f,
    pan: IntOffset = IntOffset.Zero,
) {
    // Keying on the track drops the remembered renderer and aspect when the track changes, so the
    // factory builds a fresh view for the new track.
    key(track) {
        var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
        // The aspect stays 16:9 until the first valid resolution report arrives.
        var frameAspect by remember { mutableFloatStateOf(16f / 9f) }
        // The factory captures this once, so reading through updated state makes it call the
        // latest callback.
        val currentOnAspectChanged by rememberUpdatedState(onAspectChanged)
        BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
            // Fits the frame inside the bounds: with 400x300 dp bounds and 16:9, 300*1.78=533, so
            // width is 400 and height is 225.
            val width = minOf(maxWidth, maxHeight * frameAspect)
            val height = width / frameAspect
            // The unbounded wrap together with requiredSize lets a zoomed surface grow past the
            // box while staying centred, and the offset then pans it.
            AndroidView(
                modifier = Modifier
                    .offset { pan }
                    .wrapContentSize(Alignment.Center, unbounded = true)
                    .requiredSize(width = width * zoom, height = height * zoom)
                    .testTag("video-render-surface"),
                factory = { context ->
                    SurfaceViewRenderer(context).also { view ->
                        view.init(
                            eglContext,
                            object : RendererCommon.RendererEvents {
                                override fun onFirstFrameRendered() {
                                }

                                override fun onFrameResolutionChanged(
                                    videoWidth: Int,
                                    videoHeight: Int,
                                    rotation: Int
                                ) {
                                    // Zero sizes are skipped, which keeps the division below from
                                    // dividing by zero.
                                    if (videoWidth > 0 && videoHeight > 0) {
                                        // Swap dimensions when the frame is rotated by 90 or 270 degrees.
                                        val displayWidth =
                                            if (rotation % 180 == 0) videoWidth else videoHeight

                                        val displayHeight =
                                            if (rotation % 180 == 0) videoHeight else videoWidth
                                        // For example, 640x480 rotated 90 degrees gives 480/640 =
                                        // 0.75.
                                        val nextAspect =
                                            displayWidth.toFloat() / displayHeight.toFloat()
                                        view.post {
                                            frameAspect = nextAspect
                                            currentOnAspectChanged(nextAspect)
                                        }
                                    }
                                }
                            }
                        )

                        view.setEnableHardwareScaler(false)
                        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                        // The factory sets the initial mirror state, and update reapplies it
                        // whenever recomposition changes mirror.
                        view.setMirror(mirror)
                        // The view is stored before attach so disposal can find it and detach it.
                        renderer = view
                        attach(view)
                    }
                },
                update = { view ->
                    view.setMirror(mirror)
                },
            )
        }

        DisposableEffect(track) {
            onDispose {
                renderer?.let { view ->
                    detach(view)
                    view.release()
                }
                // Clearing the reference keeps the released view from being touched again.
                renderer = null
            }
        }
    }
}
