/*
 * Composable RowScope label that shows unlock wording when the thread's locked flag is true;
 * optBoolean treats a missing flag as false, giving lock wording.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class LockButtonLabel(
  private val thread: JSONObject,
  private val m: InoriModel,
) {
  @Composable
  operator fun RowScope.invoke() {
      Text(if (thread.optBoolean("locked")) m.t("解除锁定", "Unlock") else m.t("锁定", "Lock"))
  }
}
