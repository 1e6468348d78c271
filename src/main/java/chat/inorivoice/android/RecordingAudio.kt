/*
 * Records up to three audio sources into one temporary 16-bit, 48 kHz stereo WAV file. add
 * resamples each chunk and queues it per source. A writer thread, paced by the wall clock, writes
 * one 10 ms block of 480 frames at a time, mixing one queued chunk from each source, or writing
 * silence if nothing is queued. finish stops the thread, which drains the remaining blocks and
 * then fills in the header. close also deletes the file.
 */
package chat.inorivoice.android

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import kotlin.concurrent.thread

class RecordingAudio(directory: File) : AutoCloseable {
    enum class Source { MIC, CALL_PLAYOUT, DEVICE }

    val file = File.createTempFile("inori-audio-", ".wav", directory)
    /**
     * If opening the file fails, the empty temp file is deleted before the error is rethrown.
     */
    private val output = try {
        RandomAccessFile(file, "rw")
    } catch (error: Exception) {
        file.delete()
        throw error
    }
    private val lock = Any()
    private val pending = Source.entries.associateWith {
        ArrayDeque<ShortArray>()
    }
    private val started = System.nanoTime()
    @Volatile private var running = true
    private var frames = 0L
    /**
     * 480 frames × 2 channels × 2 bytes.
     */
    private val silence = ByteArray(1_920)
    private var failed = false
    private val writer: Thread

    init {
        try {
            // Reserves 44 bytes for the WAV header, which writeHeader overwrites once the length
            // is known.
            output.write(ByteArray(44))
        } catch (error: Exception) {
            output.close()
            file.delete()
            throw error
        }
        writer = thread(name = "InoriRecordingAudio") {
            try {
                while (running) {
                    writeDue()
                    Thread.sleep(5)
                }
                // After a stop, one final pass writes blocks up to the full elapsed time, without
                // the two-block lag.
                writeDue()
                writeHeader()
            } catch (_: Exception) {
                failed = true
            } finally {
                output.close()
            }
        }
    }

    fun add(
        source: Source,
        data: ByteArray,
        rate: Int,
        channels: Int,
    ) {
        // Chunks with unsupported formats, or that arrive after a stop, are dropped silently.
        if (!running || channels !in 1..2 || rate !in 8_000..96_000) return
        val inputFrames = data.size / (channels * 2)
        if (inputFrames <= 0) return
        val source16 = ByteBuffer.wrap(data)
            .order(ByteOrder.LITTLE_ENDIAN)
            .asShortBuffer()
        // For example, 441 stereo frames at 44.1 kHz give 441×48000/44100 = 480 frames, so 960
        // samples.
        val output = ShortArray(((inputFrames.toLong() * 48_000) / rate).toInt() * 2)

        // Nearest-sample resampling to 48 kHz stereo; mono input fills both channels.
        var outputFrame = 0
        while (outputFrame < output.size / 2) {
            val inputFrame = (outputFrame.toLong() * rate / 48_000)
                .toInt().coerceAtMost(inputFrames - 1)
            val sourceIndex = inputFrame * channels
            output[outputFrame * 2] = source16[sourceIndex]
            // For stereo this reads the right sample; for mono, channels − 1 is 0, so the same
            // sample goes to both sides.
            output[outputFrame * 2 + 1] =
                source16[sourceIndex + channels - 1]
            outputFrame += 1
        }
        synchronized(lock) {
            val queue = pending.getValue(source)
            // At most eight chunks wait per source; the oldest is dropped if the writer falls
            // behind.
            if (queue.size >= 8) queue.removeFirst()
            queue.addLast(output)
        }
    }

    private fun writeDue() {
        val elapsed = (System.nanoTime() - started) / 10_000_000
        // While running, the writer stays two blocks (20 ms) behind the clock so that late chunks
        // can still join.
        val due = if (running) elapsed - 2 else elapsed
        while (frames / 480 < due) {
            val blocks = synchronized(lock) {
                pending.values.map { it.pollFirst() }
            }
            if (frames >= 48_000L * 60 * 240) throw IllegalStateException("Recording duration limit")
            if (blocks.all { it == null }) {
                output.write(silence)
            } else {
                val bytes = ByteBuffer.allocate(1_920).order(ByteOrder.LITTLE_ENDIAN)
                for (index in 0 until 960) {
                    // Only the first 960 samples of each chunk are used, and shorter chunks count
                    // as zero. The sum is clamped to the 16-bit range.
                    val sum = blocks.sumOf { it?.getOrNull(index)?.toInt() ?: 0 }
                    bytes.putShort(sum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
                }
                output.write(bytes.array())
            }
            frames += 480
        }
    }

    private fun writeHeader() {
        val dataSize = (frames * 2 * 2).toInt()
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            putInt(36 + dataSize)
            put("WAVEfmt ".toByteArray())
            putInt(16)
            putShort(1)
            putShort(2)
            putInt(48_000)
            // Byte rate is 48000 × 4, and block align is 4 bytes per frame.
            putInt(192_000)
            putShort(4)
            putShort(16)
            put("data".toByteArray())
            putInt(dataSize)
            output.seek(0)
            output.write(array())
        }
    }

    fun finish(): Boolean {
        running = false
        writer.join(3_000)
        // Succeeds only if the thread ended within three seconds, without an error, and wrote at
        // least one block.
        return !writer.isAlive && !failed && frames > 0
    }

    override fun close() {
        finish()
        // The file is deleted even after a successful finish, so callers must read it before
        // closing.
        file.delete()
    }
}
