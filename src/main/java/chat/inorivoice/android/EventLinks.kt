/*
 * Turns scheduled-event ids into public links of the form origin?event=id and back, hands VIEW
 * intents carrying such links to m.eventLinks, and draws the UI that resolves a pending link.
 * EventLinkHost takes m.eventLinks.pending, binds it to the logged-in account, loads the event
 * over RPC, and then shows either CommunityEventsSheet or a status dialog. Each stage checks the
 * account generation, navigation revision and poll access revision again, so a result produced
 * under older state is dropped. EventLinkCopyButton puts the same public link on the clipboard.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

// Largest integer that a JavaScript number represents exactly.
private const val MAX_EVENT_LINK_ID = 9_007_199_254_740_991L

fun publicEventLink(eventId: Long, origin: String = ORIGIN): String? {
    if (eventId <= 0 || eventId > MAX_EVENT_LINK_ID) return null
    val base = origin.toHttpUrlOrNull() ?: return null
    return HttpUrl.Builder()
        .scheme(base.scheme)
        .host(base.host)
        .port(base.port)
        .addQueryParameter("event", eventId.toString())
        .build()
        .toString()
}

/**
 * Accepts only exactly one event parameter written as plain decimal with no sign or leading zero.
 * "?event=007", "?event=1&event=2" and "?event=5&channel=3" all give null.
 */
fun parseEventLink(url: String): Long? {
    val parsed = url.toHttpUrlOrNull() ?: return null
    // Links that also target another route are not event links.
    if (listOf("invite", "friendInvite", "channel", "message", "voice").any { it in parsed.queryParameterNames }) return null
    val raw = parsed.queryParameterValues("event")
        .singleOrNull()
        ?.takeIf { it.matches(Regex("[1-9][0-9]*")) }
        ?: return null
    // A digit string too long for Long makes toLongOrNull return null, and the range check then
    // caps the value at MAX_EVENT_LINK_ID.
    return raw.toLongOrNull()?.takeIf { it in 1..MAX_EVENT_LINK_ID }
}

/**
 * Returns true only when m.eventLinks.open accepts the URL. open is also told whether the intent
 * carries a messageChannel or dmChannel extra.
 */
fun consumeEventIntent(m: InoriModel, intent: Intent): Boolean {
    if (intent.action != Intent.ACTION_VIEW) return false
    val url = intent.dataString ?: return false
    if (!m.eventLinks.open(m, url, intent.hasExtra("messageChannel") || intent.hasExtra("dmChannel"))) return false
    // After acceptance the data and both channel extras are cleared, so later reads of this intent
    // find nothing left to route.
    intent.data = null
    intent.removeExtra("messageChannel")
    intent.removeExtra("dmChannel")
    return true
}

@Composable
fun EventLinkCopyButton(m: InoriModel, eventId: Int) {
    val context = LocalContext.current
    // The "copied" label resets when the event id or the account generation changes.
    var copied by remember(eventId, m.accountGeneration) { mutableStateOf(false) }
    // Nothing is drawn for an id that publicEventLink rejects, such as zero or a negative id.
    val link = publicEventLink(eventId.toLong()) ?: return
    TextButton(
        onClick = {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("Inori event", link),
            )
            copied = true
        },
    ) {
        Text(
            if (copied) {
                m.t("活动链接已复制", "Event link copied")
            } else {
                m.t("复制活动链接", "Copy event link")
            },
        )
    }
}

@Composable
fun EventLinkHost(
    m: InoriModel,
    invoke: (suspend (String, JSONObject) -> Any?)? = null,
) {
    val link = m.eventLinks.pending ?: return
    // A link already bound to an account is dismissed once the user logs out or a different
    // account generation is active.
    if (link.account != null) {
        if (!m.loggedIn || link.account != m.accountGeneration) {
            LaunchedEffect(link) { m.eventLinks.dismiss(link) }
            return
        }
    }
    // An unbound link stays pending until login finishes and the model is no longer starting.
    if (!m.loggedIn || m.starting) return
    val account = m.accountGeneration
    if (link.account == null) {
        // bindLogin attaches the link to the current account, and the next composition continues
        // past this point.
        LaunchedEffect(link, account) { m.eventLinks.bindLogin(m, link) }
        return
    }
    // The navigation revision is fixed once per link and account. Any later navigation change
    // dismisses the link.
    val navigation = remember(link, account) { link.navigation ?: m.navigationRevision }
    val access = m.pollAccessRevision
    if (navigation != m.navigationRevision) {
        LaunchedEffect(link, m.navigationRevision) { m.eventLinks.dismiss(link) }
        return
    }
    var surface by remember(link, account) {
        mutableStateOf<LinkedEventSurface?>(null)
    }
    var loading by remember(link, account) { mutableStateOf(false) }
    var error by remember(link, account) { mutableStateOf("") }
    var attempt by remember(link, account) { mutableIntStateOf(0) }
    // Reads default to m.rpc.query, and a caller-supplied invoke replaces them.
    val read: suspend (String, JSONObject) -> Any? = invoke ?: remember(m) {
        val query: suspend (String, JSONObject) -> Any? = { method, args -> m.rpc.query(method, args) }
        query
    }
    val supported = scheduledEventsSupported(m)
    // Called again after every suspension so that a reply arriving after logout, an account
    // switch, navigation or an access change is discarded.
    fun current(): Boolean = m.eventLinks.pending === link &&
        m.loggedIn &&
        account == m.accountGeneration &&
        navigation == m.navigationRevision &&
        access == m.pollAccessRevision
    // Incrementing attempt through Retry restarts this load, and so do changes to access or server
    // support. The shown state is cleared first.
    LaunchedEffect(link, account, access, attempt, supported) {
        surface = null
        error = ""
        loading = false
        if (!current()) return@LaunchedEffect
        val eventId = link.eventId
        if (eventId == null) {
            error = "invalid"
            return@LaunchedEffect
        }
        if (!scheduledEventsSupported(m)) {
            error = "unsupported"
            return@LaunchedEffect
        }
        // Ids above Int.MAX_VALUE are reported unavailable without sending a request.
        if (eventId > Int.MAX_VALUE.toLong()) {
            error = "unavailable"
            return@LaunchedEffect
        }
        loading = true
        try {
            val eventResult = read(
                "communityEvents.get",
                obj("eventId" to eventId),
            )
            val eventValue = jo(eventResult)
            if (!current()) return@LaunchedEffect
            val communityId = id(eventValue, "communityId")
            val authorizedId = id(eventValue)
            // The server's reply must name the requested id, and its community must still be
            // accessible.
            if (authorizedId.toLong() != eventId || !eventsAccessible(m, communityId)) {
                error = "unavailable"
                return@LaunchedEffect
            }
            // The state's guard lambda keeps later reads and mutations tied to this same link and
            // account context.
            val loaded = CommunityEventsState(
                communityId,
                { current() && eventsAccessible(m, communityId) },
                read,
                { method, args -> m.rpc.mutate(method, args) },
            )
            loaded.acceptAuthorizedEvent(eventValue)
            surface = LinkedEventSurface(loaded, account, navigation, access)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current()) {
                // Not-found and permission failures count as final, and every other failure offers
                // a retry.
                error = if (e is RpcFailure && e.code in setOf("NOT_FOUND", "FORBIDDEN", "UNAUTHORIZED")) {
                    "unavailable"
                } else {
                    "retry"
                }
            }
        } finally {
            // A stale run leaves the loading flag alone, and the next run resets it at its start.
            if (current()) loading = false
        }
    }
    // A loaded surface is shown only while the account, navigation and access it was built under
    // are all still current.
    val loaded = surface?.takeIf { value ->
        value.account == m.accountGeneration &&
            value.navigation == m.navigationRevision &&
            value.access == m.pollAccessRevision
    }
    if (loaded != null && eventsAccessible(m, loaded.state.communityId)) {
        CommunityEventsSheet(
            m = m,
            initialState = loaded.state,
            community = loaded.state.communityId,
            close = { m.eventLinks.dismiss(link) },
        )
        return
    }
    val dismiss: () -> Unit = { m.eventLinks.dismiss(link) }
    FixedSurfaceDialog(onDismissRequest = dismiss) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 600.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    m.t("活动链接", "Event link"),
                    style = MaterialTheme.typography.titleLarge,
                )
                if (loading) BusySpinner()
                // An empty error string shows the loading text.
                Text(
                    when (error) {
                        "invalid" -> m.t("活动链接无效或包含多个目标。", "This event link is invalid or contains multiple targets.")
                        "unsupported" -> m.t("此服务器暂不支持计划活动。", "This server does not support scheduled events.")
                        "unavailable" -> m.t("活动不可访问或已删除。", "This event is unavailable or was deleted.")
                        "retry" -> m.t("无法读取活动，请重试。", "Could not load this event. Retry.")
                        else -> m.t("正在读取活动…", "Loading event…")
                    },
                )
                // Retry is offered for "unavailable" as well, since access may change between
                // attempts.
                if (error in setOf("retry", "unavailable")) {
                    TextButton(onClick = { attempt += 1 }) {
                        Text(m.t("重试", "Retry"))
                    }
                }
                TextButton(onClick = dismiss) {
                    Text(m.t("关闭活动链接", "Close event link"))
                }
            }
    }
}
