/*
 * Lays out the phone home screen: a community rail down the left edge and, beside it, a rounded
 * surface panel with a header above either the friends list or the channel list. lastHome drives
 * the choice: "home" allows a banner for the current community behind the header, and "friends"
 * shows Friends instead of the channel list. Most parameters are shared state holders passed
 * unchanged to CommunityRail, CommunityHeader and ChannelList, so the menu, search, details and
 * quick-open toggles they set are seen by the caller.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable internal fun MobileRootBody(model: InoriModel, addServer: MutableState<Boolean>, directory: MutableState<Boolean>, menu: MutableState<Boolean>, quickEntry: MessageCollectionSurface, quickSwitch: MutableState<Long>, quickSequence: MutableLongState, lastHome: MutableState<String>, settingsOverProfile: Boolean, profileSettingsExit: PageExit, backEntry: MessageCollectionSurface, keyboard: SoftwareKeyboardController?, focus: FocusManager, settingsOrigin: MutableState<String>, exit: PageExit, details: MutableState<Boolean>, search: MutableState<Boolean>) {
    Row(Modifier.fillMaxSize()) {
        BoxWithConstraints { CommunityRail(model, addServer, directory, menu, Modifier.fillMaxHeight()) }
        // weight(1f) gives the panel all the width the rail leaves, and clip comes before
        // background so the surface color follows the rounded top-left corner.
        Column(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(topStart = 24.dp)).background(MaterialTheme.colorScheme.surface)) {
            // A banner needs lastHome to be "home" and the community whose id matches
            // model.community to have a banner object; any miss along this chain gives null, and
            // no banner is drawn.
            val bannerUrl = if (lastHome.value == "home") model.communities.firstOrNull { id(it) == model.community }?.optJSONObject("banner")?.let(::fileUrl) else null
            // With a banner, the box has a fixed width-to-height ratio of 2.3333333, so 360dp wide
            // gives about 154dp tall; without one, the added modifier is empty and the box just
            // wraps the header.
            Box(Modifier.fillMaxWidth().then(if (bannerUrl != null) Modifier.aspectRatio(2.3333333f).testTag("server-banner").clip(RoundedCornerShape(topStart = 24.dp, bottomEnd = 14.dp, bottomStart = 14.dp)) else Modifier), contentAlignment = Alignment.BottomStart) {
                if (bannerUrl != null) {
                    CommunityBannerImage(model, bannerUrl, Modifier.matchParentSize())
                    // The scrim goes from transparent to 0.12 alpha at 44% height and to 0.86 at
                    // the bottom, which darkens the area where the white header sits.
                    Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.00f to Color.Transparent, 0.44f to Color.Black.copy(alpha = 0.12f), 1.00f to Color.Black.copy(alpha = 0.86f))))
                }
                // Header content is drawn in white over a banner, otherwise in the inherited content color
                CompositionLocalProvider(LocalContentColor provides (if (bannerUrl != null) Color.White else LocalContentColor.current)) {
                    CommunityHeader(model, settingsOverProfile, profileSettingsExit, backEntry, keyboard, focus, settingsOrigin, exit, details, quickEntry, quickSwitch, quickSequence, lastHome, search, menu)
                }
            }
            // ChannelList gets a flag that is true only on the channels page with the home tab,
            // plus handlers for opening quick-open and the menu.
            if (lastHome.value == "friends") Friends(model)
            else ChannelList(model, model.page == "channels" && model.tab == "home", { openQuick(quickEntry, quickSwitch, quickSequence) }, { menu.value = true })
        }
    }
}
