/*
 * Forwards each volume value it receives, unchanged, to the playback's changeVolume.
 */
package chat.inorivoice.android

private class ChangeVolumeAction(private val playback: AttachmentAudio) : (Float) -> Unit {
    override fun invoke(value: Float) {
        playback.changeVolume(value)
    }
}
