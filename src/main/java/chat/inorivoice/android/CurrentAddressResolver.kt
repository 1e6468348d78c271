/*
 * Packages a source and two latest-value states into a no-argument Boolean function that calls
 * isCurrentAddressActive with them each time it runs.
 */
package chat.inorivoice.android

import androidx.compose.runtime.State
import kotlin.reflect.KFunction

private class CurrentAddressResolver(
    private val source: Any?,
    private val latestSource: State<Any?>,
    private val latestCurrent: State<KFunction<Boolean>>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isCurrentAddressActive(source, latestSource, latestCurrent)
    }
}

/** True while the row still shows [source] and its current check holds. */
@Suppress("UNCHECKED_CAST")
internal fun isCurrentAddressActive(source: Any?, latestSource: State<Any?>, latestCurrent: State<KFunction<Boolean>>): Boolean =
    latestSource.value === source && (latestCurrent.value as () -> Boolean)()
