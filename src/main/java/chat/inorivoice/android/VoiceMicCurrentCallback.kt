/*
 * Reports whether the call named by channel, account and revision is still current, asking
 * isVoiceCurrent afresh on every invoke.
 */
package chat.inorivoice.android

internal class VoiceMicCurrentCallback(
    private val m: InoriModel,
    private val channel: Int,
    private val account: Long,
    private val revision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = isVoiceCurrent(m, channel, account, revision)
}
