/*
 * Shows mic-off when startMuted is true and mic otherwise, so the icon mirrors the join-muted
 * toggle.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JoinMuteIcon(startMuted: Boolean, m: InoriModel) { Icon(if (startMuted) InoriIcons.micOff else InoriIcons.mic, contentDescription = m.t("加入前静音", "Join muted")) }
