/*
 * Composable row label that shows the localized "Create" text chosen through model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PrivateDiscussionsCreateLabel(private val model: InoriModel) {
    @Composable
    fun RowScope.Label() { Text(model.t("创建", "Create")) }
}
