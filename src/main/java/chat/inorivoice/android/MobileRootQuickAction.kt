package chat.inorivoice.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Within surface.resume, increments the sequence and stores it in quickSwitch, so each open yields
 * a new value: 4 becomes 5.
 */
private fun mobileRootOpenQuick(
    surface: MessageCollectionSurface,
    quickSwitch: MutableState<Long>,
    quickSequence: MutableLongState,
) {
    surface.resume {
        quickSequence.longValue += 1
        quickSwitch.value = quickSequence.longValue
    }
}
