/*
 * Shows the roles sheet's close icon, passing a localized string as its accessibility content
 * description.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun RolesSheetCloseIcon(model: InoriModel) {
    Icon(
        InoriIcons.close,
        model.t(
            "关闭身份组",
            "Close roles"
        )
    )
}
