/*
 * Full-width lazy-list button that sends the model to the settings page through setPage, with
 * EditProfileButtonText as its label.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class EditProfileButton(
  private val model: InoriModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Keyed on model, so the click lambda keeps its identity across recompositions and is rebuilt
    // only when the model instance changes.
    val onClick = remember(model) { { model.setPage("settings") } }
    Button(
      onClick = onClick,
      modifier = Modifier.fillMaxWidth(),
      content = { EditProfileButtonText(model)(this) },
    )
  }
}
