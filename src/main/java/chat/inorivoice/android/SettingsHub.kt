/*
 * The settings page as the mobile root shows it, with its own back action and a row of section
 * chips (tapping the chosen one again shows every section), and the "you" tab: the own profile
 * card, presence, custom status, friends and the way into settings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Each triple is a section key, its Chinese label and its English label, and m.t picks the label.
 * The key is stored in m.settingsSection and passed to SettingsPage. The list order is the chip
 * order, and "cloud" is also the key that storageMore in SettingsSections sets.
 */
private val settingsSections = listOf(
    Triple("profile", "资料", "Profile"), Triple("voice", "语音", "Voice"), Triple("appearance", "外观", "Appearance"),
    Triple("language", "语言", "Language"), Triple("account", "账号", "Account"), Triple("storage", "存储", "Storage"),
    Triple("updates", "更新", "Updates"), Triple("about", "关于", "About"), Triple("cloud", "账号同步", "Account sync"),
)

@Composable
fun SettingsHub(m: InoriModel, back: () -> Unit) {
    // Leaving the hub resets the section to the empty string, so the next visit starts with every
    // section shown and not with the last chip chosen.
    DisposableEffect(Unit) { onDispose { m.settingsSection = "" } }
    Column(Modifier.fillMaxSize().testTag("settings-hub")) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Glyph(InoriIcons.back, m.t("返回", "Back"), back)
            Text(m.t("设置", "Settings"), style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its key equals m.settingsSection. For example, with "voice"
            // chosen, tapping Voice stores "" and tapping Storage stores "storage".
            settingsSections.forEach { (section, zh, en) ->
                FilterChip(m.settingsSection == section, { m.settingsSection = if (m.settingsSection == section) "" else section }, { Text(m.t(zh, en)) })
            }
        }
        // The key makes each section change drop SettingsPage's remembered state. Local values
        // such as the text-size slider's value or the count of drafts waiting to sync are then
        // read again. weight(1f) gives the page whatever height the two header rows leave.
        Box(Modifier.weight(1f)) { key(m.settingsSection) { SettingsPage(m, m.settingsSection) } }
    }
}

@Composable
fun OwnProfile(m: InoriModel) {
    // Read once per composition and handed to the profile card, while the other items take the
    // model itself.
    val me = m.me
    LazyColumn(Modifier.fillMaxSize().testTag("own-profile"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each item builder is called with the lazy item scope as this.
        item { OwnProfileItemSurface(me, m)(this) }
        item { OwnProfilePresenceItem(m)(this) }
        item { CustomStatusEntry(m) }
        item { OwnProfileFriendsRow(m)(this) }
        item { EditProfileButton(m)(this) }
    }
}
