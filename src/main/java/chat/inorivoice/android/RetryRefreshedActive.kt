/*
 * Adapts retryActive to a no-argument Boolean function and forwards the source and both state
 * holders on each call.
 */
package chat.inorivoice.android

import androidx.compose.runtime.State

internal class RetryRefreshedActive(
    private val suppliedSource: Any?,
    private val latestSource: State<Any?>,
    private val latestCurrent: State<() -> Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean = retryActive(suppliedSource, latestSource, latestCurrent)
}

/** True while the video's newest source still supplies [suppliedSource] (a non-empty address or none) and its current check holds. */
internal fun retryActive(suppliedSource: Any?, latestSource: State<Any?>, latestCurrent: State<() -> Boolean>): Boolean =
    latestSource.value.let { if (it is android.net.Uri || it is String) it.toString().ifEmpty { null } else null } == suppliedSource &&
        latestCurrent.value()
