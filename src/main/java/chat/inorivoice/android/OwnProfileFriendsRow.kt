/*
 * Lazy-list action row with the group icon and a title chosen by model.t from Chinese and English
 * text; tapping it sets the model's tab to friends.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OwnProfileFriendsRow(
  private val model: InoriModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    val group = InoriIcons.group
    val title = model.t("我的好友", "Your friends")
    // Remembered per model, so ActionRow receives the same lambda until the model changes.
    val onClick = remember(model) { { model.setTab("friends") } }
    ActionRow(group, title, action = onClick)
  }
}
