/*
 * Supplies the close icon for returning to the profile, with a content description that model.t
 * picks from a Chinese and English pair.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class BackToProfileIcon(private val model: InoriModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = InoriIcons.close,
            contentDescription = model.t("返回个人资料", "Back to profile")
        )
    }
}
