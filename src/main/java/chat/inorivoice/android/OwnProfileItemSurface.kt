/*
 * Renders the user's own profile card as a lazy-list item. It is a Surface with 20dp rounded
 * corners, and OwnProfileItemSurfaceContent builds its content from the user JSON and the model.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class OwnProfileItemSurface(
  private val user: JSONObject,
  private val model: InoriModel,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    Surface(
      shape = RoundedCornerShape(20.dp),
      content = OwnProfileItemSurfaceContent(user, model),
    )
  }
}
