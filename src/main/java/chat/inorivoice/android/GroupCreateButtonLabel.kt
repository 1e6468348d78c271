/*
 * Labels the create button: once a positive channel id is recorded, the button offers to retry
 * opening that group instead of creating another.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable internal fun RowScope.GroupCreateButtonLabel(
    model: InoriModel,
    createdChannel: MutableIntState,
) = Text(
    if (createdChannel.intValue > 0) {
        model.t("重试打开群组", "Retry opening group")
    } else model.t("创建", "Create"),
)
