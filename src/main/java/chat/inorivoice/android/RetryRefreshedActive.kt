/*
 * Adapts retryActive to a no-argument Boolean function and forwards the source and both state
 * holders on each call.
 */
package chat.inorivoice.android

import androidx.compose.runtime.State

private class RetryRefreshedActive(
    private val suppliedSource: Any?,
    private val latestSource: State<Any?>,
    private val latestCurrent: State<() -> Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = retryActive(suppliedSource, latestSource, latestCurrent)
}
