/*
 * Renders a translation's text in Compose, sized from the model's message font size with a
 * proportionally scaled line height.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class InlineMessageTranslationCardContent(
    private val translation: InlineMessageTranslation,
    private val model: InoriModel,
) {
    @Composable
    fun Content() {
        Text(
            text = translation.text.orEmpty(),
            fontSize = model.messageFontSize.sp,
            lineHeight = (model.messageFontSize * 1.45f).sp,
        )
    }
}
