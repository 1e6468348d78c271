/*
 * The phone headers. MobileHeader is one bar for two places: over the home list (lastHome given)
 * it names the shown community, or Messages on the friends list, and a tap on the name opens the
 * server menu; over a page (title given) it has a back button and the page's name, plus message
 * search and details on a chat page. CommunityHeader is the home list's header, and
 * CommunityBannerImage the community banner drawn behind it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun MobileHeader(
    model: InoriModel,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onDetails: () -> Unit,
    onMenu: () -> Unit,
    onQuick: () -> Unit,
    lastHome: String? = null,
    title: String? = null,
) {
    val home = lastHome == "home"
    val heading = when {
        lastHome == "friends" -> model.t("私信", "Messages")
        lastHome != null -> model.communities.firstOrNull { it.id() == model.community }?.s("name").orEmpty()
        title == "chat" -> model.dmPeer(model.channel)?.s("name")
            ?: model.currentChannel()?.let { if (model.isDirectMessage(it.id("channelId"))) it.s("name") else "# " + it.s("name") }.orEmpty()
        title == "voice" -> model.channels.firstOrNull { it.id() == model.voiceChannel }?.s("name").orEmpty()
        title == "notifications" -> model.t("通知", "Notifications")
        else -> model.t("你", "You")
    }
    // With no community shown there is nothing to name and no server menu to open.
    if (home && heading.isEmpty()) return
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (lastHome == null) Glyph(InoriIcons.back, model.t("返回", "Back"), onBack)
        Text(
            heading,
            Modifier.weight(1f).then(if (home) Modifier.clickable(onClickLabel = model.t("服务器菜单", "Server menu"), onClick = onMenu) else Modifier)
                .padding(horizontal = 12.dp, vertical = 8.dp).semantics { heading() }.testTag("mobile-header-title"),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (title == "chat") {
            Glyph(InoriIcons.search, model.t("搜索消息", "Search messages"), onSearch)
            Glyph(InoriIcons.group, model.t("频道详情", "Channel details"), onDetails)
            if (model.isDirectMessage()) CallButton(model)
        }
        if (lastHome == null) Glyph(InoriIcons.tag, model.t("快速切换", "Quick switch"), onQuick)
    }
}

@Composable
internal fun CommunityHeader(
    model: InoriModel,
    settingsOverProfile: Boolean,
    profileSettingsExit: PageExit,
    backEntry: MessageCollectionSurface,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    settingsOrigin: MutableState<String>,
    exit: PageExit,
    details: MutableState<Boolean>,
    quickEntry: MessageCollectionSurface,
    quickSwitch: MutableState<Long>,
    quickSequence: MutableLongState,
    lastHome: MutableState<String>,
    search: MutableState<Boolean>,
    menu: MutableState<Boolean>,
) {
    MobileHeaderContent(
        model, settingsOverProfile, profileSettingsExit, backEntry, keyboard, focus, settingsOrigin, exit, details,
        quickEntry, quickSwitch, quickSequence, lastHome, search, menu,
    ).invoke()
}

@Composable
internal fun CommunityBannerImage(model: InoriModel, url: String, modifier: Modifier) {
    AsyncImage(imageRequest(LocalContext.current, model, url), null, modifier, contentScale = ContentScale.Crop)
}
