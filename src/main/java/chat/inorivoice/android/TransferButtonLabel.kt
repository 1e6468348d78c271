/*
 * Row-scoped text label for the ownership transfer button, passing Chinese and English wording to
 * model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TransferButtonLabel(
    model: InoriModel
) {
    Text(
        model.t(
            "转移服务器所有权",
            "Transfer server ownership"
        )
    )
}
