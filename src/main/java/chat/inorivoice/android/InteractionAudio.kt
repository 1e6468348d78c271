/*
 * Plays short interface sounds from a SoundPool whose clips load asynchronously during
 * construction. play either plays a loaded clip at once or stores it as the single pending
 * request, which the load listener plays if loading ends within 600 ms. playReady throttles
 * repeats per sound and caps estimated overlapping sounds at four. Shared state is guarded by
 * lock, and after close every call does nothing.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock

class InteractionAudio(context: Context, communication: Boolean = false) {
    private var closed = false
    private var pending: Pair<Int, Long>? = null
    private val sounds: SoundPool
    private val ready = mutableSetOf<Int>()
    private val ids = mutableMapOf<String, Int>()
    private val lock = Any()
    private val lastPlayed = mutableMapOf<Int, Long>()
    private val playingUntil = mutableListOf<Long>()

    init {
        sounds = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (communication) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // A nonzero status means the load failed, so that id never enters ready and is never
        // played.
        sounds.setOnLoadCompleteListener { _, loadedId, status ->
            synchronized(lock) {
                if (closed) return@setOnLoadCompleteListener
                if (status != 0) return@setOnLoadCompleteListener
                ready += loadedId
                // A sound requested before it finished loading is played only if the request is still recent.
                pending?.takeIf { it.first == loadedId }?.let {
                    pending = null
                    if (SystemClock.elapsedRealtime() - it.second < 600L) playReady(loadedId)
                }
            }
        }
        listOf("join", "leave", "mute", "unmute", "deafen", "undeafen").forEach { name ->
            context.assets.openFd("sounds/$name.wav").use { ids[name] = sounds.load(it, 1) }
        }
        ids["remote_join"] = sounds.load(context, R.raw.remote_join, 1)
        ids["remote_leave"] = sounds.load(context, R.raw.remote_leave, 1)
        ids["notification"] = sounds.load(context, R.raw.message_received, 1)
    }

    fun play(name: String) {
        ids[name]?.let { id ->
            synchronized(lock) {
                if (closed) return
                pending = null
                if (id in ready) playReady(id)
                else pending = id to SystemClock.elapsedRealtime()
            }
        }
    }


    private fun playReady(id: Int) {
        val now = SystemClock.elapsedRealtime()
        // The notification sound has a 700 ms cooldown and the others have 100 ms. For example, a
        // second notification 500 ms after the first is dropped.
        val cooldown = if (id == ids["notification"]) 700 else 100
        lastPlayed[id]?.let { if (now - it < cooldown) return }
        playingUntil.removeAll { it <= now }
        // Expired end times are pruned first, so this limits the sounds still counted as playing
        // to four, matching setMaxStreams(4).
        if (playingUntil.size >= 4) return
        // SoundPool.play returns 0 on failure, so a failed play neither starts the cooldown nor
        // counts toward the limit.
        if (sounds.play(id, 0.35f, 0.35f, 1, 0, 1f) != 0) {
            lastPlayed[id] = now
            // These durations are fixed estimates that are not read from the clips.
            val duration = when (id) {
                ids["join"], ids["leave"], ids["remote_join"], ids["remote_leave"] -> 500L
                else -> 260L
            }
            playingUntil += now + duration
        }
    }

    fun close() {
        synchronized(lock) {
            // The closed flag makes release happen once, and it makes later load callbacks and
            // play calls return early.
            if (!closed) {
                closed = true
                pending = null
                sounds.release()
            }
        }
    }
}
