/*
 * Picks the join button text: sameRoom comes first, then a non-zero m.voiceChannel means switching
 * channels, otherwise plain joining.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.JoinButtonLabel(sameRoom: Boolean, m: InoriModel) { Text(when { sameRoom -> m.t("返回通话", "Return to call"); m.voiceChannel != 0 -> m.t("切换到此频道", "Switch to this channel"); else -> m.t("加入语音", "Join voice") }) }
