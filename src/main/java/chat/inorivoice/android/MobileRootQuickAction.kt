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

/** Runs block while the surface is still current, without closing it. */
internal fun MessageCollectionSurface.resume(block: () -> Unit) {
    if (current()) block()
}

/** Opens the quick switcher from the channel list, the header or a shortcut. */
internal fun openQuick(surface: MessageCollectionSurface, quickSwitch: MutableState<Long>, quickSequence: MutableLongState) =
    mobileRootOpenQuick(surface, quickSwitch, quickSequence)

internal fun openQuickSwitcher(surface: MessageCollectionSurface, quickSwitch: MutableState<Long>, quickSequence: MutableLongState) =
    mobileRootOpenQuick(surface, quickSwitch, quickSequence)
