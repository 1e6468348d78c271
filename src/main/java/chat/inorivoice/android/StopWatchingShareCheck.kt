/*
 * A deferred check that passes the captured owner, account generation and revision, together with
 * the caller's stillCurrent, to stopWatchingShareCurrentRequest.
 */
package chat.inorivoice.android

private class StopWatchingShareCheck(
    private val stillCurrent: () -> Boolean,
    private val model: InoriModel,
    private val owner: Int,
    private val accountGeneration: Long,
    private val revision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = model.stopWatchingShareCurrentRequest(
        stillCurrent, owner, accountGeneration, revision
    )
}
