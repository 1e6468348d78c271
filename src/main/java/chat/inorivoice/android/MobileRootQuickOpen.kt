package chat.inorivoice.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Action bound to the quick-open state, handed to screens as a click handler
internal fun MobileRootQuickOpen(quickEntry: MessageCollectionSurface, quickSwitch: MutableState<Long>, quickSequence: MutableLongState): () -> Unit =
    { openQuick(quickEntry, quickSwitch, quickSequence) }
