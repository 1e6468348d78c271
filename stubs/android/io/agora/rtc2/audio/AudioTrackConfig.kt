/*
 * Stand-in for io.agora.rtc2.audio.AudioTrackConfig of the Agora RTC SDK (io.agora.rtc:full-sdk):
 * the options of a custom audio track.
 */
package io.agora.rtc2.audio

class AudioTrackConfig {
    @JvmField var enableLocalPlayback = true
    @JvmField var enableAudioProcessing = false
}
