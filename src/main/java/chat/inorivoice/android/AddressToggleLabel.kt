/*
 * Renders the text of the button that shows or hides a login's address and location, with each
 * language's wording chosen by the visible flag.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AddressToggleLabel(
    private val visible: Boolean,
    private val model: InoriModel
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Both language arguments test the same flag, so visible always yields a Hide label and
        // hidden a Show label.
        Text(
            model.t(
                if (visible) {
                    "隐藏地址与位置"
                } else {
                    "显示地址与位置"
                },
                if (visible) {
                    "Hide address and location"
                } else {
                    "Show address and location"
                }
            )
        )
    }
}
