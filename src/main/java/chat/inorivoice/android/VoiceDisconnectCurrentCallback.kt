/*
 * Runs the same isVoiceCurrent check on every invoke, as a separate callback object for the
 * disconnect button.
 */
package chat.inorivoice.android

internal class VoiceDisconnectCurrentCallback(
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = isVoiceCurrent(m, channel, account, revision)
}
