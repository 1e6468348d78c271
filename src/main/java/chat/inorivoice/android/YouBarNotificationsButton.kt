/*
 * Draws a notifications glyph labelled through model.t; tapping it sets the model's tab to
 * notifications and, unlike the swipe, leaves page unchanged.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class YouBarNotificationsButton(
    private val model: InoriModel
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Glyph(
            InoriIcons.notificationsNone,
            model.t("通知", "Notifications")
        ) {
            model.tab = "notifications"
        }
    }
}
