/*
 * Renders the Revoke button label as Text within a RowScope, usable as button content.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RevokeButtonLabel(private val model: InoriModel) { @Composable operator fun RowScope.invoke() = Text(model.t("撤销", "Revoke")) }
