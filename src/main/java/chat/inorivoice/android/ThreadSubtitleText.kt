/*
 * Shows a thread's subtitle line.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ThreadSubtitleText(
  choosingForward: Boolean,
  allowed: Boolean,
  m: InoriModel,
  archived: Boolean,
  message: JSONObject
) {
  // A forward-mode refusal takes priority; otherwise active threads show the author's name and
  // archived ones show "Archived".
  val subtitle = when{
    choosingForward&&!allowed->m.t("无法在此讨论串发送","Cannot send to this thread")
    !archived->m.name(id(message,"userId"))
    else->m.t("已归档","Archived")
  }
  Text(subtitle)
}
