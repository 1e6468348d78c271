/*
 * Sets a reaction's accessibility description to the localized word for react followed by the
 * emoji, such as React and then the emoji in English.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ReactionDescription(
    private val model: InoriModel,
    private val emoji: String
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = model.t("回应", "React") + " " + emoji
    }
}
