/*
 * Captures a channel id, revision and account, and calls voiceMiniBarCurrent with them plus the
 * model each time it is invoked.
 */
package chat.inorivoice.android

private class VoiceMiniBarCurrent5(
    private val model: InoriModel,
    private val channelId: Int,
    private val revision: Long,
    private val account: Long
) : () -> Boolean {
    override fun invoke(): Boolean =
        voiceMiniBarCurrent(model, channelId, revision, account)
}
