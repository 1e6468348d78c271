/*
 * Records video frames from a shared WebRTC EGL context into a temporary MP4 file. An EglRenderer
 * draws into the input surface of an H.264 MediaCodec encoder, and a background thread moves the
 * encoded output into a MediaMuxer. The constructor builds all of this and starts the drain
 * thread; if any step throws, it releases what exists, deletes the file and rethrows. stop() works
 * only once: it ends the input, waits for the thread, frees everything and reports whether a
 * complete, non-empty recording was written.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.view.Surface
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer

internal class LocalScreenRecording(
    context: Context,
    shared: EglBase.Context,
    width: Int,
    height: Int,
) {
    /**
     * Created during construction; this class deletes it only when construction fails.
     */
    val file: File = File.createTempFile("inori-recording-", ".mp4", context.cacheDir)
    val renderer = EglRenderer("InoriScreenRecording")
    /**
     * Makes a second stop() call return false without touching any resource.
     */
    private val stopped = AtomicBoolean(false)
    private lateinit var encoder: MediaCodec
    private var surface: Surface? = null
    private var muxer: MediaMuxer? = null
    private lateinit var drain: Thread
    /**
     * The drain thread writes this field and the two below; stop() reads them only after joining
     * that thread.
     */
    private var failure: Throwable? = null
    private var frames = 0
    private var reachedEnd = false

    init {
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder.configure(
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    // 3 Mbit/s at 30 fps, with a key frame every 2 seconds.
                    setInteger(MediaFormat.KEY_BIT_RATE, 3_000_000)
                    setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                },
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            surface = encoder.createInputSurface()
            // The local val is what the drain thread captures, so it works with a non-null muxer.
            val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { this.muxer = it }
            encoder.start()
            // A recordable EGL config is needed to render into a surface that feeds a MediaCodec
            // encoder.
            renderer.init(shared, EglBase.CONFIG_RECORDABLE, GlRectDrawer(), true)
            renderer.setLayoutAspectRatio(width.toFloat() / height.toFloat())
            renderer.setFpsReduction(30f)
            renderer.createEglSurface(surface)
            // Moves encoded frames from the codec into the MP4 muxer until end of stream.
            drain = thread(name = "InoriRecording") {
                val info = MediaCodec.BufferInfo()
                var track = -1
                var end = false
                try {
                    while (!end && !Thread.currentThread().isInterrupted) {
                        // The timeout is 10 ms in microseconds, so the loop checks for
                        // interruption often.
                        val buffer = encoder.dequeueOutputBuffer(info, 10_000)
                        // The muxer can only start after a track is added from the codec's real
                        // output format.
                        if (buffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            track = muxer.addTrack(encoder.outputFormat)
                            muxer.start()
                        }
                        if (buffer >= 0) {
                            try {
                                // Codec-config buffers are skipped because the output format
                                // already carries that data; samples that arrive before a track
                                // exists are dropped.
                                if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && track >= 0) {
                                    val data = encoder.getOutputBuffer(buffer) ?: error("Required value was null.")
                                    data.position(info.offset)
                                    data.limit(info.offset + info.size)
                                    muxer.writeSampleData(track, data, info)
                                    frames += 1
                                }
                                end = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                                reachedEnd = end
                            } finally {
                                // The buffer goes back to the codec even when writing it throws.
                                encoder.releaseOutputBuffer(buffer, false)
                            }
                        }
                    }
                    // Without a format change the muxer was never started, so stop() is not called
                    // on it.
                    if (track < 0) return@thread
                } catch (error: Throwable) {
                    failure = error
                    // An error from stopping the muxer replaces the drain error.
                    if (track >= 0) stopMuxer(muxer)?.let { failure = it }
                    return@thread
                }
                stopMuxer(muxer)?.let { failure = it }
            }
        } catch (error: Throwable) {
            release()
            file.delete()
            throw error
        }
    }

    private fun stopMuxer(muxer: MediaMuxer): Throwable? = runCatching { muxer.stop() }.exceptionOrNull()

    /**
     * Each step is wrapped on its own so that one failure does not skip the releases after it.
     */
    private fun release() {
        runCatching { renderer.release() }
        runCatching { encoder.stop() }
        runCatching { encoder.release() }
        runCatching { surface?.release() }
        runCatching { muxer?.release() }
    }

    fun stop(): Boolean {
        if (!stopped.compareAndSet(false, true)) return false
        // Releasing the renderer first means no frame is drawn after end of stream is signalled.
        val signaled = runCatching {
            renderer.release()
            encoder.signalEndOfInputStream()
        }.isSuccess
        // Waits up to 3 s, then interrupts and allows 300 ms more.
        drain.join(3_000)
        if (drain.isAlive) {
            drain.interrupt()
            drain.join(300)
        }
        // For example, a clean end with zero frames written still returns false.
        val valid = signaled && !drain.isAlive && reachedEnd && failure == null && frames > 0
        release()
        return valid
    }
}
