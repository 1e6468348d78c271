/*
 * Labels the voice-join button, switching its text by whether the user is already in the target
 * channel.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.VoiceLinkJoinVoiceLabel(
  model: InoriModel,
  target: Int,
  joinBusy: MutableState<Boolean>,
) {
  // Only a finished join into target reads as a return; while joinBusy is set it stays Join voice.
  val returning = model.voiceChannel == target && !joinBusy.value
  Text(model.t(if (returning) "返回通话" else "加入语音", if (returning) "Return to call" else "Join voice"))
}
