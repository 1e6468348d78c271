/*
 * Draws the settings screen as one scrolling column whose items are filtered by the section
 * string. An empty section shows every item, and "cloud" hands the whole page to CloudSettings.
 * The profile editor, password change and logout confirmation each have a nullable Long holder
 * that is remembered against a message collection surface. A non-null holder opens its dialog,
 * which is drawn after the list. The dialog's callbacks pass the surface, the opened id and the
 * holder on to helpers.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsPage(m: InoriModel, section: String = "") {
    // The "cloud" section shows only CloudSettings and returns before any of the state below is
    // remembered.
    if (section == "cloud") { CloudSettings(m); return }
    // Captures the own id once, so the surface key and the later saveProfile call use the same
    // value.
    val profileOwnId = m.ownId
    // The key combines the section and the own id. If either changes, a new surface is remembered,
    // and every remember(profileSurface) below starts over at 0L or null.
    val profileSurface = rememberMessageCollectionSurface(m, "profile-editor:$section:$profileOwnId")
    val profileEditorId = remember(profileSurface) { mutableLongStateOf(0L) }
    val editingProfile = remember(profileSurface) { mutableStateOf<Long?>(null) }
    // Keyed the same way as the profile surface, so the password and logout state resets when the
    // section or the own id changes.
    val securityEntry = rememberMessageCollectionSurface(m, "account-security:$section:${m.ownId}")
    val accountSecurityId = remember(securityEntry) { mutableLongStateOf(0L) }
    val showPasswordChange = remember(securityEntry) { mutableStateOf<Long?>(null) }
    val logoutConfirmId = remember(securityEntry) { mutableLongStateOf(0L) }
    val loggingOut = remember(securityEntry) { mutableStateOf<Long?>(null) }
    // Item order is fixed by these lines, not grouped by section. With an empty section,
    // profileFields comes after the language items, and storageMore comes after the updates items.
    // With section "storage", only storageInfo, storageCache, storageClear, the recording folder and
    // storageMore appear, in that order.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (section == "profile" || section.isEmpty()) item { profileHeader(m, profileSurface, profileOwnId, editingProfile, profileEditorId) }
        if (section == "voice" || section.isEmpty()) item { voiceSettings(m) }
        if (section == "appearance" || section.isEmpty()) item { appearanceTheme(m) }
        if (section == "appearance" || section.isEmpty()) item { appearanceFont(m) }
        if (section == "appearance" || section.isEmpty()) item { appearanceSize(m) }
        if (section == "appearance" || section.isEmpty()) item { appearanceMisc(m) }
        if (section == "language" || section.isEmpty()) item { languagePicker(m) }
        if (section == "language" || section.isEmpty()) item { languageRegion(m) }
        if (section == "profile" || section.isEmpty()) item { profileFields(m) }
        if (section == "profile" || section.isEmpty()) item { profileActions(m, profileSurface, profileOwnId, editingProfile, profileEditorId) }
        if (section == "profile" || section.isEmpty()) item { profileFooter(m) }
        if (section == "account" || section.isEmpty()) item { accountSecurity(m, securityEntry, showPasswordChange, accountSecurityId) }
        if (section == "storage" || section.isEmpty()) item { storageInfo(m) }
        if (section == "storage" || section.isEmpty()) item { storageCache(m) }
        if (section == "storage" || section.isEmpty()) item { storageClear(m) }
        if (section == "storage" || section.isEmpty()) item { RecordingDestinationSetting(m) }
        if (section == "updates" || section.isEmpty()) item { updatesCheck(m) }
        if (section == "updates" || section.isEmpty()) item { updatesAuto(m) }
        if (section == "storage" || section.isEmpty()) item { storageMore(m) }
        if (section == "account" || section.isEmpty()) item { accountLogout(m, securityEntry, loggingOut, logoutConfirmId) }
        if (section == "about" || section.isEmpty()) item { aboutInfo(m) }
    }

    // key(opened) gives each new opened id its own dialog composition. Every button acts only when
    // settingsPageCurrentMatch(...) accepts that id. Confirm clears the holder before calling m.logout().
    loggingOut.value?.let { opened ->
        key(opened) {
            FixedConfirmationDialog(
                title = m.t("退出登录？", "Log out?"),
                onDismissRequest = { if (settingsPageCurrentMatch(securityEntry, opened, loggingOut)) { loggingOut.value = null } },
                actions = {
                    TextButton(onClick = { if (settingsPageCurrentMatch(securityEntry, opened, loggingOut)) { loggingOut.value = null } }) { logoutCancelLabel(m) }
                    Button(onClick = { if (settingsPageCurrentMatch(securityEntry, opened, loggingOut)) { loggingOut.value = null; m.logout() } }) { logoutConfirmLabel(m) }
                },
                content = { Text(m.t("这会退出当前语音并清除本机保存的登录状态。", "This leaves voice and clears the saved login on this device.")) },
            )
        }
    }

    // Saving is allowed while settingsPageOwnMatch holds for this surface, owner id and editor id,
    // and dismissing goes through settingsPageClearOwn.
    editingProfile.value?.let { editorId ->
        key(editorId) {
            ProfileEditor(m, null, { settingsPageOwnMatch(profileSurface, m, profileOwnId, editorId, editingProfile) }) { settingsPageClearOwn(profileSurface, editorId, editingProfile) }
        }
    }

    // The first lambda asks settingsPageMatchOther and the second dismisses through
    // settingsPageClearOther, both for the account id that opened the sheet.
    showPasswordChange.value?.let { passwordAccountId ->
        key(passwordAccountId) {
            PasswordChangeSheet(m, null, { settingsPageMatchOther(securityEntry, passwordAccountId, showPasswordChange) }) { settingsPageClearOther(securityEntry, passwordAccountId, showPasswordChange) }
        }
    }
}
