/*
 * Wraps a PictureVideoTexture in a black frame that centers it at its own wrap-content size, so
 * the area the aspect-fitted video leaves empty shows black. release forwards to the texture,
 * which detaches its sink and frees its renderer.
 */
package chat.inorivoice.android

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import org.webrtc.EglBase
import org.webrtc.VideoSink

internal class PictureVideoOverlay(
    context: Context,
    eglContext: () -> EglBase.Context,
    initialAspect: Float,
    attach: (VideoSink) -> Unit,
    detach: (VideoSink) -> Unit,
) : FrameLayout(context) {
    private val texture = PictureVideoTexture(context, eglContext, initialAspect, attach, detach)

    init {
        setBackgroundColor(Color.BLACK)
        addView(
            texture,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
    }

    fun release() = texture.release()
}
