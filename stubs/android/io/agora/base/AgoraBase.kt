/*
 * Stand-in for the io.agora.base frame types of the Agora RTC SDK (io.agora.rtc:full-sdk), whose
 * real buffers are backed by native code that cannot load here. Only the members the app calls,
 * with the real names and signatures: a frame holds its buffer, rotation and timestamp; an I420
 * buffer wraps the caller's planes and runs the release callback when its count drops to zero; a
 * texture buffer keeps its texture and cannot be read back here, so toI420 gives null.
 */
package io.agora.base

import android.graphics.Matrix
import android.opengl.EGLContext
import android.os.Handler
import io.agora.base.internal.video.YuvConverter
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain()
        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer {
        enum class Type { OES, RGB }
        val type: Type
        val textureId: Int
        val transformMatrix: Matrix?
    }

    fun retain() = buffer.retain()
    fun release() = buffer.release()
}

/** Counts references; the release callback runs once, when the last one is dropped. */
abstract class CountedBuffer internal constructor(private val releaseCallback: Runnable?) : VideoFrame.Buffer {
    private val refs = AtomicInteger(1)
    override fun retain() { refs.incrementAndGet() }
    override fun release() { if (refs.decrementAndGet() == 0) releaseCallback?.run() }
}

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val dataY: ByteBuffer,
    override val strideY: Int,
    override val dataU: ByteBuffer,
    override val strideU: Int,
    override val dataV: ByteBuffer,
    override val strideV: Int,
    releaseCallback: Runnable?,
) : CountedBuffer(releaseCallback), VideoFrame.I420Buffer {
    override fun toI420(): VideoFrame.I420Buffer { retain(); return this }

    companion object {
        @JvmStatic fun wrap(width: Int, height: Int, dataY: ByteBuffer, strideY: Int, dataU: ByteBuffer, strideU: Int, dataV: ByteBuffer, strideV: Int, releaseCallback: Runnable?): JavaI420Buffer =
            JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(), strideV, releaseCallback)
    }
}

class TextureBuffer(
    eglContext: EGLContext?,
    override val width: Int,
    override val height: Int,
    override val type: VideoFrame.TextureBuffer.Type,
    override val textureId: Int,
    override val transformMatrix: Matrix?,
    toI420Handler: Handler?,
    yuvConverter: YuvConverter?,
    releaseCallback: Runnable?,
) : CountedBuffer(releaseCallback), VideoFrame.TextureBuffer {
    override fun toI420(): VideoFrame.I420Buffer? = null
}
