/*
 * A single shared object with an empty body, so the semantics block passed to it adds nothing.
 */
package chat.inorivoice.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Sets no semantics, so the drag handle glyph is hidden from accessibility services.
internal object RoleOrderClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {}
}
