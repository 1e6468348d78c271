/*
 * A deferred check that asks whether this call id is still current for the captured account
 * generation.
 */
package chat.inorivoice.android

private class ReceiveCallCheck(
    private val account: Long,
    private val model: InoriModel,
    private val callId: String,
) : () -> Boolean {
    override fun invoke(): Boolean = model.receiveCallCurrent(account, callId)
}
