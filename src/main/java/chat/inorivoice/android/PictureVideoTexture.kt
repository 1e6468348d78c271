/*
 * Renders a WebRTC video stream into a TextureView that sizes itself to the frames' aspect ratio.
 * When the surface becomes available, an EglRenderer is built on it and a VideoSink is handed to
 * attach. That sink forwards every frame to the renderer and posts a relayout whenever the rotated
 * frame aspect changes. Destroying the surface or calling release detaches the sink and frees the
 * renderer, and release also stops later surface callbacks.
 */
package chat.inorivoice.android

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoSink

internal class PictureVideoTexture(
    context: Context,
    private val eglContext: () -> EglBase.Context,
    initialAspect: Float,
    private val attach: (VideoSink) -> Unit,
    private val detach: (VideoSink) -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var renderer: EglRenderer? = null
    private var sink: VideoSink? = null
    /**
     * Width divided by height of the latest rotated frame; onMeasure uses it to fit the view.
     */
    private var frameAspect = initialAspect

    init {
        surfaceTextureListener = this
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Fits the largest box of frameAspect inside the bounds, whatever the spec mode. For
        // example, 1080x1920 bounds with aspect 16/9 give width min(1080, 3413)=1080 and height
        // min(1920, 608)=608.
        val width = minOf(maxWidth, (maxHeight * frameAspect).roundToInt())
        val height = minOf(maxHeight, (width / frameAspect).roundToInt())
        setMeasuredDimension(width, height)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val rendererInstance = EglRenderer("InoriPictureVideo").apply {
            init(eglContext(), EglBase.CONFIG_PLAIN, GlRectDrawer())
            createEglSurface(surface)
        }
        renderer = rendererInstance
        // Applies the initial surface size exactly as later size changes are applied.
        onSurfaceTextureSizeChanged(surface, width, height)

        // Kept local to this sink, so repeated frames with an unchanged aspect never post
        // anything.
        var lastAspect = 0f
        val videoSink = VideoSink { frame ->
            val frameWidth = frame.rotatedWidth
            val frameHeight = frame.rotatedHeight
            if (frameWidth > 0 && frameHeight > 0) {
                val aspect = frameWidth.toFloat() / frameHeight
                if (aspect != lastAspect) {
                    lastAspect = aspect
                    // Relayout on the UI thread, only while this renderer is still current.
                    post {
                        if (renderer === rendererInstance && frameAspect != aspect) {
                            frameAspect = aspect
                            requestLayout()
                        }
                    }
                }
            }
            rendererInstance.onFrame(frame)
        }
        sink = videoSink
        // The sink is attached only after renderer and sink are stored, so releaseRenderer can
        // always detach it.
        attach(videoSink)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Zero-sized surfaces are skipped, so the division never divides by zero.
        if (width > 0 && height > 0) renderer?.setLayoutAspectRatio(width.toFloat() / height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        releaseRenderer()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    fun release() {
        // The listener is cleared first, so a later surface callback cannot build a new renderer
        // after release.
        surfaceTextureListener = null
        releaseRenderer()
    }

    private fun releaseRenderer() {
        // Frames stop reaching the renderer before it is freed. renderer is nulled before release,
        // so relayouts the old sink already posted see it is no longer current.
        sink?.let(detach)
        sink = null
        val rendererInstance = renderer
        renderer = null
        rendererInstance?.release()
    }
}
