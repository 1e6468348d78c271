/*
 * Builds a device playback-capture AudioRecord, or writes PCM to an AudioTrack while passing a
 * copy to a listener. Both entry points are @JvmStatic so Java code can call them as plain static
 * methods. Two volatile properties hold the shared state. projection must be set before
 * playbackRecord is asked for the custom source, while playout may be set or cleared between any
 * two writes. playbackRecord returns null for every other source id, and writePlayout falls back
 * to a plain write whenever no tap is set or the request can't be copied.
 */
package chat.inorivoice.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Process
import androidx.annotation.RequiresApi
import java.nio.ByteBuffer
import kotlin.jvm.JvmStatic

/**
 * Audio hooks for capturing device playback audio and tapping the PCM written to an [AudioTrack].
 */
object WebRtcAudioHooks {

    /**
     * Custom audio source id that makes [playbackRecord] build a playback-capture [AudioRecord].
     */
    const val PLAYBACK_SOURCE: Int = 18001

    /**
     * Projection used for playback capture.
     */
    @Volatile
    var projection: MediaProjection? = null

    /**
     * Receives a copy of each written PCM 16-bit chunk, with the track's sample rate and channel
     * count.
     */
    @Volatile
    var playout: ((ByteArray, Int, Int) -> Unit)? = null

    /**
     * Returns null unless [source] is [PLAYBACK_SOURCE]. Otherwise builds a playback-capture
     * record from [projection], failing below Android 10 or when no projection is set.
     */
    @JvmStatic
    @Suppress("unused")
    fun playbackRecord(
        source: Int,
        rate: Int,
        mask: Int,
        encoding: Int,
        buffer: Int,
    ): AudioRecord? {
        if (source != PLAYBACK_SOURCE) return null
        // Both checks throw IllegalStateException rather than returning null, so the custom id
        // never silently yields no record.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "Playback capture requires Android 10" }
        val p = checkNotNull(projection)
        return devicePlaybackRecord(p, rate, mask, encoding, buffer)
    }

    // Captures media and game playback, excluding this app's own audio.
    @RequiresApi(Build.VERSION_CODES.Q)
    fun devicePlaybackRecord(
        projection: MediaProjection,
        rate: Int,
        mask: Int,
        encoding: Int,
        buffer: Int,
    ): AudioRecord {
        // Only players whose audio attributes match one of these usages are captured.
        val captureConfig = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .excludeUid(Process.myUid())
            .build()
        // Rate, mask and encoding are passed through unchecked; an unsupported combination
        // surfaces as an exception from build().
        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(rate)
            .setChannelMask(mask)
            .build()
        return AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer)
            .setAudioPlaybackCaptureConfig(captureConfig)
            .build()
    }

    /**
     * Writes [pcm] to [track] and returns the write result. For PCM 16-bit tracks with a
     * [playout] tap set, the bytes actually written are also handed to the tap; errors thrown by
     * the tap are ignored.
     */
    @JvmStatic
    @Suppress("unused")
    fun writePlayout(track: AudioTrack, pcm: ByteBuffer, count: Int, mode: Int): Int {
        // Reading the volatile once means a tap cleared mid-call can't turn into a null invoke.
        val tap = playout
        if (tap == null || track.audioFormat != AudioFormat.ENCODING_PCM_16BIT || count <= 0 || count > pcm.remaining()) {
            return track.write(pcm, count, mode)
        }

        val bytes = ByteArray(count)
        // A duplicate is read so pcm's own position stays put for the write that follows.
        pcm.duplicate().get(bytes)
        val written = track.write(pcm, count, mode)
        if (written > 0) {
            // A short write is trimmed, e.g. count 3840 with written 1920 hands the tap only the
            // first 1920 bytes.
            runCatching { tap(if (written == bytes.size) bytes else bytes.copyOf(written), track.sampleRate, track.channelCount) }
        }
        return written
    }
}
