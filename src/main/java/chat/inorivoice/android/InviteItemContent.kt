/*
 * Composes one invite row of a lazy list from the JSONObject at index i. A column shows the
 * invite's code, temporary flag, voice target, usage, any warning and expiry, then the action
 * buttons come from InviteActionsRow. Expiry is judged against the shared now state, so rows
 * recompose when it changes.
 */
package chat.inorivoice.android

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

internal class InviteItemContent(private val items: List<Any?>, private val model: InoriModel, private val community: Int, private val now: MutableLongState, private val busy: Boolean, private val surface: MessageCollectionSurface, private val state: InviteManagerState, private val pending: MutableState<Boolean>, private val sharingFailed: MutableState<Boolean>, private val context: Context, private val copied: MutableIntState, private val revokeId: MutableIntState) { @OptIn(ExperimentalLayoutApi::class) @Composable operator fun LazyItemScope.invoke(i: Int) {
    // Every entry of items must be a JSONObject, or this cast throws.
    val invite = items[i] as JSONObject
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(invite.s("code"), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        if (invite.optBoolean("temporary")) Text(model.t("临时成员邀请", "Temporary membership"), style = MaterialTheme.typography.bodySmall)
        // Zero or below means no voice target, so the channel line is skipped.
        val target = invite.id("targetChannelId")
        if (target > 0) {
            // If the target is no longer among the community's targets, the row shows the
            // unavailable text instead of a name.
            val voice = targets(model, community).firstOrNull { it.id() == target }
            Text(voice?.s("name")?.let { model.t("语音频道：", "Voice channel: ") + it } ?: model.t("语音目标已不可用", "Voice destination unavailable"), style = MaterialTheme.typography.bodySmall)
        }
        // A missing or JSON null expiresAt becomes 0, which below means never expires.
        val expires = if (invite.isNull("expiresAt")) 0L else invite.optLong("expiresAt")
        val used = invite.optInt("uses")
        val max = invite.optInt("maxUses")
        // Expiry is checked before the usage limit, so an invite that is both shows only Expired;
        // expires 1000 with now 1000 already counts.
        if (expires > 0 && expires <= now.longValue) {
            Text(model.t("已过期", "Expired"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
        } else if (max > 0 && used >= max) {
            Text(model.t("使用次数已用完", "Usage limit reached"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
        }
        // Gives e.g. Used 3 times / 10, or no suffix when unlimited.
        Text(model.t("已使用 $used 次", "Used $used times") + if (max > 0) " / $max" else "", style = MaterialTheme.typography.bodySmall)
        Text(
            if (expires > 0) model.t("到期：", "Expires: ") + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, if (model.english) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE).format(Date(expires)) else model.t("永不过期", "Never expires"),
            style = MaterialTheme.typography.bodySmall,
        )
        // Hands the computed target, expiry and counts plus the shared states to the action
        // buttons.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { InviteActionsRow(busy, surface, model, community, state, pending, invite, target, expires, max, used, sharingFailed, context, copied, revokeId) }
    }
} }
