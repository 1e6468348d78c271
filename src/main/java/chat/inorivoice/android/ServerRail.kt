/*
 * The community rail down the left edge of the home screen: the messages (friends) entry, one
 * icon per community the user belongs to, then the add-server and discover buttons. A tap on a
 * community shows its channels; a long press also opens its server menu.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun ServerRail(model: InoriModel, width: Dp, addServer: () -> Unit, directory: () -> Unit, menu: () -> Unit) {
    val iconSize = (width - 16.dp).coerceIn(40.dp, 56.dp)
    val items = model.communities.filter { it.optBoolean("isMember", true) }
    val key = ServerRailItemKey({ "server:${id(it as JSONObject)}" }, items)
    val content = ServerRailItemContent(items, model, iconSize, LocalReducedMotion.current, menu)
    LazyColumn(
        Modifier.width(width).fillMaxHeight().testTag("server-rail"),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item(key = "home") { ServerRailHomeItem(model, iconSize)(this) }
        items(items.size, key = { key(it) ?: it }, contentType = ServerRailItemContentType(ServerRailDefaultKey, items)) {
            with(content) { Content(it) }
        }
        item(key = "add") { ServerRailAddServerButton(addServer, iconSize, model)(this) }
        item(key = "directory") { with(ServerRailDirectoryItem(directory, iconSize, model)) { Content() } }
    }
}
