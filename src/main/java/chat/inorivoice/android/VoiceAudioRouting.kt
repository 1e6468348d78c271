/*
 * Where call audio plays: the output choices (automatic, speaker, earpiece), which of them the
 * device offers, the one chosen and the device type in use, as Compose state. From Android 12 the
 * choice goes through the communication device; before, through the speakerphone switch.
 */
package chat.inorivoice.android

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

enum class VoiceOutput { Automatic, Speaker, Earpiece }

class VoiceAudioRouting(app: Application) {
    private val audio = app.getSystemService(AudioManager::class.java)!!

    var selected by mutableStateOf(VoiceOutput.Automatic)
        private set
    /** The AudioDeviceInfo type that call audio plays on now, or null when the system decides. */
    var deviceType by mutableStateOf<Int?>(null)
        private set
    private var refresh by mutableStateOf(0)

    val available: Set<VoiceOutput>
        get() {
            refresh
            return setOf(VoiceOutput.Automatic) + VoiceOutput.entries.filter { it != VoiceOutput.Automatic && device(it) != null }
        }

    private fun devices(): List<AudioDeviceInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.availableCommunicationDevices
        else audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()

    private fun device(output: VoiceOutput): AudioDeviceInfo? = when (output) {
        VoiceOutput.Automatic -> null
        VoiceOutput.Speaker -> devices().firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        VoiceOutput.Earpiece -> devices().firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
    }

    /** Routes call audio to [output]; false when the device does not offer it or refuses. */
    fun select(output: VoiceOutput): Boolean {
        refresh++
        val target = device(output)
        if (output != VoiceOutput.Automatic && target == null) return false
        val routed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (target == null) { audio.clearCommunicationDevice(); true } else audio.setCommunicationDevice(target)
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = output == VoiceOutput.Speaker
            true
        }
        if (!routed) return false
        selected = output
        deviceType = target?.type
        return true
    }

    /** Hands routing back to the system when the call ends. */
    fun stop() {
        if (selected != VoiceOutput.Automatic) select(VoiceOutput.Automatic)
    }
}
