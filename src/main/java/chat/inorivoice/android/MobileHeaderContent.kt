/*
 * Builds the mobile header's click handlers from the state and navigation handles bundled in the
 * holder, then renders MobileHeader with them. Back goes through mobileRootBack, the quick action
 * through a QuickSwitchAction, and search, details and menu only set their flags to true.
 */
package chat.inorivoice.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class MobileHeaderContent(
    val model: InoriModel,
    val settingsOverProfile: Boolean,
    val profileSettingsExit: PageExit,
    val backEntry: MessageCollectionSurface,
    val keyboard: SoftwareKeyboardController?,
    val focus: FocusManager,
    val settingsOrigin: MutableState<String>,
    val exit: PageExit,
    val details: MutableState<Boolean>,
    val quickEntry: MessageCollectionSurface,
    val quickSwitch: MutableState<Long>,
    val quickSequence: MutableLongState,
    val lastHome: MutableState<String>,
    val search: MutableState<Boolean>,
    val menu: MutableState<Boolean>
)

@Composable
internal fun MobileHeaderContent.invoke() {
    /**
     * Remembered so the header gets the same lambda across recompositions until a key changes;
     * lastHome is passed as the state holder, so back sees its current value.
     */
    val onBack = remember(settingsOverProfile, profileSettingsExit, backEntry, keyboard, focus, model, settingsOrigin, exit) {
        {
            mobileRootBack(settingsOverProfile, profileSettingsExit, exit, backEntry, keyboard, focus, model, settingsOrigin, lastHome)
        }
    }
    val onSearch = remember { { search.value = true } }
    val onDetails = remember(details) { { details.value = true } }
    val onMenu = remember { { menu.value = true } }
    val onQuick = remember(quickEntry, quickSwitch, quickSequence) {
        QuickSwitchAction(quickEntry, quickSwitch, quickSequence)
    }
    /**
     * Reading lastHome.value here makes a change to it recompose the header.
     */
    MobileHeader(
        model = model,
        onBack = onBack,
        onSearch = onSearch,
        onDetails = onDetails,
        onMenu = onMenu,
        onQuick = onQuick,
        lastHome = lastHome.value
    )
}
