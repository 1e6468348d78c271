/*
 * Passes the server rail 18% of the box's maximum width (72 dp when that is 400 dp) and three
 * callbacks that each set one flag to true. CommunityRail places that rail at the home screen's edge.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BoxWithConstraintsScope.MobileRootBoxContent(
    model: InoriModel,
    addServer: MutableState<Boolean>,
    directory: MutableState<Boolean>,
    menu: MutableState<Boolean>,
) {
    ServerRail(
        model,
        maxWidth * 0.18f,
        { addServer.value = true },
        { directory.value = true },
        { menu.value = true },
    )
}

@Composable
internal fun BoxWithConstraintsScope.CommunityRail(
    model: InoriModel,
    addServer: MutableState<Boolean>,
    directory: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    modifier: Modifier,
) {
    Box(modifier) { this@CommunityRail.MobileRootBoxContent(model, addServer, directory, menu) }
}
