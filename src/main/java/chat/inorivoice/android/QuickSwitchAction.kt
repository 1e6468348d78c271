/*
 * Wraps openQuick as a function object, so the callback identity stays stable while its three
 * captured values are unchanged.
 */
package chat.inorivoice.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class QuickSwitchAction(private val quickEntry: MessageCollectionSurface, private val quickSwitch: MutableState<Long>,
    private val quickSequence: MutableLongState) : () -> Unit {
    override fun invoke() {
        openQuick(quickEntry, quickSwitch, quickSequence)
    }
}
