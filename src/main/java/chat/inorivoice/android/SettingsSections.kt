/*
 * The settings page's sections, each one item of SettingsPage's list: the own profile (card, edit,
 * custom status, avatar and banner), voice input, appearance (theme, font, message text size,
 * reduced motion), language, account security (password, recent logins), storage (cache, drafts
 * waiting to sync, account sync), updates, sign out and about. The profile editor and the
 * password sheet open through the holders SettingsPage passes in, by the next request id.
 */
package chat.inorivoice.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The title style used at the top of each section's block.
 */
@Composable
private fun SectionHeading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * Secondary explanatory text in bodySmall and onSurfaceVariant, used for notes under controls.
 */
@Composable
private fun Hint(text: String) = Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/** A radio row; the whole row is the touch target. */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(selected, role = Role.RadioButton, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
) { RadioButton(selected, null, Modifier.padding(end = 12.dp)); Text(label) }

/** Takes the next request id and opens the dialog of [opened] with it, while the surface is current. */
private fun openRequest(surface: MessageCollectionSurface, sequence: MutableLongState, opened: MutableState<Long?>) {
    // When the surface is stale, nothing opens and the counter keeps its value, so no id is spent.
    if (!surface.current()) return
    // The counter is raised before it is written, so every open gets an id larger than any earlier
    // one from the same counter. For example, 3 becomes 4 and opened receives 4, so reopening the
    // same dialog is still a new request.
    sequence.longValue += 1
    writeRequestId(opened, sequence.longValue)
}

// ── profile ──

@Composable
internal fun profileHeader(m: InoriModel, surface: MessageCollectionSurface, ownId: Int, editing: MutableState<Long?>, editorId: MutableLongState) =
    Surface({ settingsPageOpenProfile(surface, m, ownId, editorId, editing) }, shape = RoundedCornerShape(20.dp)) {
        // The card shows m.user(ownId). The whole Surface is clickable and opens the editor
        // through the same call as the Edit profile button.
        OwnProfileItemSurfaceContent(m.user(ownId), m)()
    }

/**
 * The profile section's fields are the image pickers that ProfileImages draws.
 */
@Composable
internal fun profileFields(m: InoriModel) = ProfileImages(m)

@Composable
internal fun profileActions(m: InoriModel, surface: MessageCollectionSurface, ownId: Int, editing: MutableState<Long?>, editorId: MutableLongState) = Column {
    // Tapping this button does exactly what tapping the card above does.
    Button({ settingsPageOpenProfile(surface, m, ownId, editorId, editing) }, Modifier.fillMaxWidth()) { Text(m.t("编辑资料", "Edit profile")) }
    CustomStatusEntry(m)
}

@Composable
internal fun profileFooter(m: InoriModel) =
    Hint(m.t("好友和同一社区的成员可以看到你的资料。", "Friends and members of your communities can see your profile."))

// ── voice ──

@Composable
internal fun voiceSettings(m: InoriModel) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { VoiceInputSettings(m) }

// ── appearance ──

private val themes = listOf(
    Triple("system", "跟随系统", "System"), Triple("pearl", "浅色", "Light"), Triple("dark", "深色", "Dark"),
    Triple("ash", "灰烬", "Ash"), Triple("onyx", "黑曜", "Onyx"),
)

/**
 * selectableGroup marks the rows as one radio group for accessibility services.
 */
@Composable
internal fun appearanceTheme(m: InoriModel) = Column(Modifier.selectableGroup()) {
    SectionHeading(m.t("主题", "Theme"))
    // A row is selected when m.theme equals its key, and the "system" key stands for following the
    // device.
    themes.forEach { (value, zh, en) -> ChoiceRow(m.t(zh, en), m.theme == value) { m.setTheme(value) } }
}

/** The interface font follows the system's font size; this shows it and opens the system setting. */
@Composable
internal fun appearanceFont(m: InoriModel) = Column {
    val context = LocalContext.current
    // The system font scale as a whole percentage. For example, a fontScale of 1.15 shows as 115%.
    val percent = (LocalDensity.current.fontScale * 100).roundToInt()
    SectionHeading(m.t("字体", "Font"))
    Hint(m.t("界面文字跟随系统字体大小（当前 $percent%）。", "Interface text follows the system font size (now $percent%)."))
    // runCatching swallows the exception startActivity throws when no activity handles the intent,
    // so the button then does nothing.
    TextButton({ runCatching { context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS)) } }) { Text(m.t("系统显示设置", "System display settings")) }
}

@Composable
internal fun appearanceSize(m: InoriModel) = Column {
    // A local copy seeded from m.messageFontSize once, so the slider and preview move at once
    // while each change is also written to the model.
    var size by remember { mutableFloatStateOf(m.messageFontSize) }
    SectionHeading(m.t("消息文字大小", "Message text size"))
    Text(m.t("预览：今晚一起语音吗？", "Preview: voice chat tonight?"), fontSize = size.sp)
    // steps = 7 over 12..20 gives 9 positions, one per whole sp from 12 to 20. Rounding removes
    // float drift, so a value of 15.9999 is stored as 16.
    Slider(
        size, { size = it.roundToInt().toFloat(); m.setMessageFontSize(size) },
        Modifier.semantics { contentDescription = m.t("消息文字大小", "Message text size") },
        valueRange = 12f..20f, steps = 7,
    )
    // The hint shows the same rounded value that was stored.
    Hint("${size.roundToInt()} sp")
}

@Composable
internal fun appearanceMisc(m: InoriModel) = Column {
    // The whole row toggles, and toggleable passes the new checked value to setReduceMotion. The
    // Switch gets a null callback, so it is not a second touch target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(m.reduceMotion, role = Role.Switch) { m.setReduceMotion(it) },
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(m.t("减少动态效果", "Reduce motion"), Modifier.weight(1f).padding(end = 12.dp))
        Switch(m.reduceMotion, null)
    }
    Hint(m.t("系统关闭动画时也会减少动态效果。", "Motion is also reduced when the system turns animations off."))
}

// ── language ──

@Composable
internal fun languagePicker(m: InoriModel) = Column(Modifier.selectableGroup()) {
    // Only the system option is translated. The two language names stay in their own script, so
    // each can be found whatever the app language is.
    SectionHeading(m.t("应用语言", "App language"))
    listOf("system" to m.t("跟随系统", "System default"), "zh" to "中文", "en" to "English").forEach { (value, label) ->
        ChoiceRow(label, m.language == value) { m.setLanguage(value) }
    }
}

@Composable
internal fun languageRegion(m: InoriModel) =
    Hint(m.t("日期和时间按设备地区显示：", "Dates and times follow your device's region: ") + Locale.getDefault().displayName)

// ── account ──

@Composable
internal fun accountSecurity(m: InoriModel, surface: MessageCollectionSurface, showPasswordChange: MutableState<Long?>, accountSecurityId: MutableLongState) {
    // Whether the recent-logins dialog is open is remembered per surface, so a new surface starts
    // with it closed.
    var logins by remember(surface) { mutableStateOf(false) }
    Column {
        SectionHeading(m.t("账号安全", "Account security"))
        // The password sheet opens by request id through openRequest, like the logout
        // confirmation.
        ActionRow(InoriIcons.lock, m.t("修改密码", "Update password")) { openRequest(surface, accountSecurityId, showPasswordChange) }
        // The row appears only when canViewLoginHistory allows it, and a tap on a stale surface is
        // ignored.
        if (m.canViewLoginHistory()) ActionRow(InoriIcons.login, m.t("最近登录", "Recent logins")) { if (surface.current()) logins = true }
    }
    // The dialog gets a check of the surface so it can tell when it is out of date, and its
    // dismiss callback clears the flag.
    if (logins) RecentLoginsDialog(m, m.me, { surface.current() }) { logins = false }
}

@Composable
internal fun accountLogout(m: InoriModel, surface: MessageCollectionSurface, loggingOut: MutableState<Long?>, logoutConfirmId: MutableLongState) =
    ActionRow(InoriIcons.logout, m.t("退出登录", "Log out"), error = true) { openRequest(surface, logoutConfirmId, loggingOut) }

@Composable
internal fun logoutCancelLabel(m: InoriModel) = Text(m.t("取消", "Cancel"))

@Composable
internal fun logoutConfirmLabel(m: InoriModel) = Text(m.t("确认退出", "Log out now"))

// ── storage ──

@Composable
internal fun storageInfo(m: InoriModel) = Column {
    SectionHeading(m.t("本机存储", "Storage on this device"))
    Hint(m.t("缓存只保存在此设备；草稿和偏好设置随账号同步。", "The cache stays on this device; drafts and preferences sync with your account."))
}

@Composable
internal fun storageCache(m: InoriModel) = CacheSettings(m)

/** Drafts written here that the account has not taken yet, and a button that sends them now. */
@Composable
internal fun storageClear(m: InoriModel) = Column {
    // A snapshot of the pending drafts taken when the account generation changes, not a live
    // count. It changes only after Sync now finishes.
    var waiting by remember(m.accountGeneration) { mutableIntStateOf(m.cloud.pendingDrafts().size) }
    Text(m.t("等待同步的草稿：$waiting", "Drafts waiting to sync: $waiting"))
    // The count is read again only after refreshCloud returns. If the refresh throws, the old
    // count stays.
    TextButton({ m.run(m.t("同步草稿", "Sync drafts")) { m.refreshCloud(); waiting = m.cloud.pendingDrafts().size } }) { Text(m.t("立即同步", "Sync now")) }
}

@Composable
internal fun storageMore(m: InoriModel) =
    ActionRow(InoriIcons.mail, m.t("账号同步与收件箱", "Account sync & inbox")) { m.settingsSection = "cloud" }

// ── updates ──

@Composable
internal fun updatesCheck(m: InoriModel) = Column {
    val updates = m.updates
    // checking disables the button during a check, and checked records that a check has succeeded.
    var checking by remember { mutableStateOf(false) }
    var checked by remember { mutableStateOf(false) }
    SectionHeading(m.t("应用更新", "App updates"))
    val release = updates.release
    // A known release wins over the up-to-date note. The note appears only after a check in this
    // composition has succeeded.
    if (release != null) Text(m.t("可用新版本 ", "New version available ") + release.s("version"))
    else if (checked) Text(m.t("已是最新版本。", "You're on the latest version."))
    OutlinedButton({
        checking = true
        // finally clears checking even when check throws. A failed check leaves checked false, so
        // no up-to-date note appears.
        m.run(m.t("检查更新", "Check for updates")) { try { updates.check(); checked = true } finally { checking = false } }
    }, enabled = !checking && !updates.downloading) { Text(m.t("检查更新", "Check for updates")) }
}

@Composable
internal fun updatesAuto(m: InoriModel) = Column {
    val updates = m.updates
    Hint(m.t("每次登录时会自动检查更新；新版本在应用内下载，由系统安装。", "Updates are checked at every sign-in; a new version downloads here and Android installs it."))
    // Shown only during a download. The lambda reads updates.progress each time the bar draws.
    if (updates.downloading) LinearProgressIndicator({ updates.progress }, Modifier.fillMaxWidth())
    // Any update message is shown in the error colour and in the language m.english selects.
    if (updates.message.isNotBlank()) Text(updates.localizedMessage(m.english), color = MaterialTheme.colorScheme.error)
}

// ── about ──

@Composable
internal fun aboutInfo(m: InoriModel) = Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionHeading(m.t("关于 Inori", "About Inori"))
    // Version details come from ClientVersionInfo under the heading.
    ClientVersionInfo(m)
}
