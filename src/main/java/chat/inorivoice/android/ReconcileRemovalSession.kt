/*
 * Wraps an isSameSession check on a fixed model and account.
 */
package chat.inorivoice.android

internal class ReconcileRemovalSession(
    private val model: InoriModel,
    private val accountAtOpen: Long,
) : () -> Boolean {
    /**
     * Evaluated anew on each call, using the account captured at construction.
     */
    override fun invoke(): Boolean = model.isSameSession(accountAtOpen)
}
