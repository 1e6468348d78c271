/*
 * Muxes the first track of a recorded video with raw PCM audio, encoded to AAC, into one MP4 file.
 * The PCM is fed to the encoder while its AAC output is drained in the same loop. When the encoder
 * first reports its output format, the audio track is added, the muxer is started and all video
 * samples are copied in one pass. After that only audio samples are written.
 */
package chat.inorivoice.android

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

@Suppress("NestedBlockDepth")
fun muxRecordedScreen(video: File, pcm: File, destination: File) {
    // started records whether muxer.start ran, so cleanup calls stop only on a started muxer.
    val extractor = MediaExtractor(); val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC); var muxer: MediaMuxer? = null; var started = false
    // After a normal finish started is reset before muxer.stop, so the finally block never stops
    // the muxer twice; check(started) fails if the encoder never reported a format.
    try {
        extractor.setDataSource(video.path); extractor.selectTrack(0); muxer = MediaMuxer(destination.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // A missing duration becomes Long.MAX_VALUE, which later leaves the PCM byte limit
        // unbounded.
        val videoTrack = muxer.addTrack(extractor.getTrackFormat(0)); val durationUs = extractor.getTrackFormat(0).let { format -> if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else Long.MAX_VALUE }
        // Frames are 4 bytes (stereo, two bytes per sample), so one second is 192,000 bytes.
        val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2).apply { setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); setInteger(MediaFormat.KEY_BIT_RATE, 128_000) }
        // The PCM file starts with a 44-byte header that is skipped before reading samples
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); encoder.start(); RandomAccessFile(pcm, "r").use { stream ->
            stream.seek(44); val byteLimit = if (durationUs == Long.MAX_VALUE) Long.MAX_VALUE else durationUs * 48_000 / 1_000_000 * 4; val info = MediaCodec.BufferInfo(); val bytes = ByteArray(4_096); var audioTrack = -1; var inputDone = false; var outputDone = false; var writtenBytes = 0L; var stalledCycles = 0
            // The loop ends only when the encoder emits its end-of-stream buffer.
            while (!outputDone) {
                var progressed = false
                // Requests are rounded down to whole frames, and timestamps come from bytes
                // written: 192,000 bytes gives 1,000,000 µs. At the limit the request is 0, so
                // read becomes -1 and an empty end-of-stream buffer is queued.
                if (!inputDone) encoder.dequeueInputBuffer(5_000).takeIf { it >= 0 }?.let { index -> val buffer = encoder.getInputBuffer(index) ?: error("Required value was null."); buffer.clear(); val requestedBytes = buffer.remaining().toLong().coerceAtMost(bytes.size.toLong()).coerceAtMost(byteLimit - writtenBytes); val framedRequestedBytes = requestedBytes / 4 * 4; val sampleTimeUs = writtenBytes * 1_000_000 / (48_000L * 4); val read = if (framedRequestedBytes <= 0) -1 else stream.read(bytes, 0, framedRequestedBytes.toInt()); if (read < 0) inputDone = true; if (read > 0) { buffer.put(bytes, 0, read); writtenBytes += read }; encoder.queueInputBuffer(index, 0, read.coerceAtLeast(0), sampleTimeUs, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0); progressed = true }
                // Tracks cannot be added after start, so the video waits for the audio format.
                // Video times are shifted so the first sample is at 0. Codec-config buffers are
                // skipped because the output format already carries them.
                encoder.dequeueOutputBuffer(info, 5_000).let { index -> when { index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { audioTrack = muxer.addTrack(encoder.outputFormat); muxer.start(); started = true; val videoBuffer = ByteBuffer.allocateDirect(8 * 1024 * 1024); val videoInfo = MediaCodec.BufferInfo(); val timeOffset = extractor.sampleTime; while (true) { videoBuffer.clear(); val size = extractor.readSampleData(videoBuffer, 0); if (size < 0) break; videoInfo.set(0, size, (extractor.sampleTime - timeOffset).coerceAtLeast(0L), if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0); muxer.writeSampleData(videoTrack, videoBuffer, videoInfo); extractor.advance() }; progressed = true }; index >= 0 -> { try { if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(audioTrack, encoder.getOutputBuffer(index) ?: error("Required value was null."), info); outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 } finally { encoder.releaseOutputBuffer(index, false) }; progressed = true }; else -> {} } }
                // 300 polls in a row with no progress, each waiting up to 5 ms per dequeue, abort
                // the mux.
                stalledCycles = if (progressed) 0 else stalledCycles + 1; check(stalledCycles < 300) { "Audio encoder stopped responding" }
            }
        }; check(started); started = false; muxer.stop()
    } finally { if (started) runCatching { muxer?.stop() }; muxer?.release(); encoder.release(); extractor.release() }
}
