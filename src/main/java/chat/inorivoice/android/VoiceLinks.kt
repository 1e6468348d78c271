/*
 * Turns voice-channel and invite links into a single pending link dialog. Incoming URLs are
 * normalized by navigationLinkUrl and offered to the event, voice, friend and message handlers in
 * that order, and the first one that accepts clears the others. VoiceLinkHost decides from login,
 * startup and account state whether the pending voice link is dismissed, bound to the session or
 * shown. VoiceLinkSurface keeps per-link Compose state, loads a structure snapshot tied to the
 * current access revision and offers invite acceptance and a voice join. Every async result is
 * dropped unless isCurrentLink still holds after the await.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Inclusive upper bound for voice ids, used both when building links in publicVoiceLink and when
 * reading them in parseVoiceLink.
 */
private const val MAX_VOICE_LINK_ID=9_007_199_254_740_991L

/**
 * One to ten digits with no leading zero; id() in navigationLinkUrl also applies toIntOrNull, so
 * "9999999999" matches here but is still rejected.
 */
private val nativeLinkId=Regex("[1-9][0-9]{0,9}")

/**
 * Invite codes of 4 to 64 letters, digits, underscores or hyphens, with nothing else allowed.
 */
private val nativeLinkInvite=Regex("[A-Za-z0-9_-]{4,64}")

/// Builds a credential-free public voice link on the origin's scheme, host and port.
/// Returns null for an unparsable origin or an out-of-range id.
fun publicVoiceLink(id:Long,origin:String=ORIGIN):String?{
    val base=origin.toHttpUrlOrNull()?:return null
    // Zero, negative ids and ids above MAX_VOICE_LINK_ID give null rather than a link.
    if(id !in 1..MAX_VOICE_LINK_ID) return null
    return HttpUrl.Builder().scheme(base.scheme).host(base.host).port(base.port).addQueryParameter("voice",id.toString()).build().toString()
}

/// Parses only root-path `?voice=ID` or `?invite=CODE` links. Credentials, other paths,
/// malformed values, and event, channel, message or friend-invite query fields fail closed.
fun parseVoiceLink(url:String):VoiceLinkTarget?{
    // toHttpUrlOrNull accepts only http and https, so other schemes fail here.
    val parsed=url.toHttpUrlOrNull()?:return null
    if(parsed.username.isNotEmpty()||parsed.password.isNotEmpty()||parsed.encodedPath!="/") return null
    // The mere presence of one of these names rejects the link, even with an empty value;
    // unrelated extra parameters are still ignored.
    if(listOf("event","channel","message","friendInvite").any{it in parsed.queryParameterNames}) return null
    val voices=parsed.queryParameterValues("voice")
    val invites=parsed.queryParameterValues("invite")
    // A link naming both a voice channel and an invite is ambiguous and yields no target.
    if(voices.isNotEmpty()&&invites.isNotEmpty()) return null
    // Requiring exactly one value rejects repeats: "?voice=1&voice=2" has two values and falls
    // through to the final null.
    if(voices.size==1){
        val raw=voices[0]
        // A parameter written without "=" gives a null value. The pattern forbids signs and
        // leading zeros, so "007" fails.
        if(raw==null||!raw.matches(Regex("[1-9][0-9]*"))) return null
        // toLongOrNull fails on digit strings beyond Long, and the range check rejects anything
        // above MAX_VOICE_LINK_ID.
        val id=raw.toLongOrNull()?.takeIf{it in 1..MAX_VOICE_LINK_ID}?:return null
        return VoiceLinkTarget(channelId=id)
    }
    if(invites.size==1){
        val code=invites[0]
        if(code==null||!code.matches(Regex("[a-zA-Z0-9_-]{4,64}"))) return null
        return VoiceLinkTarget(invite=code)
    }
    // Reached when neither parameter appears once, such as a root URL with no query.
    return null
}

/// Dispatches a navigation link to the event, voice, friend or message link handlers.
fun openNavigationLink(m:InoriModel,url:String):Boolean=dispatchNavigationLink(m,url,false)

/// Accepts a root-path link as is, or rewrites an HTTPS API `/open` link with exactly one
/// recognized target (or a channel and message pair) to the root path.
private fun navigationLinkUrl(raw:String):String?{
    // Returns a URL string the handlers can match on, or null to reject the link.
    val url=raw.toHttpUrlOrNull()?:return null
    // Root-path links are returned unchanged; the individual link handlers judge their query.
    if(url.encodedPath=="/") return raw
    // The /open form is accepted only on HTTPS at the service's exact host and port, with no
    // credentials and no fragment.
    val origin=ORIGIN.toHttpUrl()
    if(url.encodedPath!="/open"||url.scheme!="https"||url.host!=origin.host||url.port!=origin.port||
        url.username.isNotEmpty()||url.password.isNotEmpty()||url.fragment!=null) return null
    // Reads a parameter that appears exactly once, matches nativeLinkId and fits in an Int;
    // otherwise null.
    fun id(name:String)=url.queryParameterValues(name).singleOrNull()?.takeIf{nativeLinkId.matches(it)}?.toIntOrNull()
    // querySize counts every name and value pair, repeats included. "?voice=1&voice=2" therefore
    // has size 2 and fails the channel-and-message test.
    val valid=when(url.querySize){
        1->when(val name=url.queryParameterName(0)){
            "invite","friendInvite"->url.queryParameterValue(0)?.matches(nativeLinkInvite)==true
            "event","voice","channel"->id(name)!=null
            else->false
        }
        // "?channel=3&message=9" passes. "?channel=3&channel=4" also has size 2 but fails, because
        // singleOrNull sees two values.
        2->id("channel")!=null&&id("message")!=null
        else->false
    }
    if(!valid) return null
    return url.newBuilder().encodedPath("/").build().toString()
}

/**
 * Handlers are tried in a fixed order and the first to accept wins; it then clears or dismisses
 * the competing handlers' pending state so that one link dialog remains.
 */
private fun dispatchNavigationLink(m:InoriModel,raw:String,ambiguous:Boolean):Boolean{
    val url=navigationLinkUrl(raw)?:return false
    // An event link takes priority: any pending voice dialog is dismissed and message and friend
    // links are cleared.
    if(m.eventLinks.open(m,url,ambiguous)){
        m.voiceLinks.pending?.let{m.voiceLinks.dismiss(it)}
        m.messageLinks.clear()
        m.friendLinks.clear()
        return true
    }
    // A voice link clears message and friend state; it does not touch a pending event link.
    if(m.voiceLinks.open(m,url,ambiguous)){
        m.messageLinks.clear()
        m.friendLinks.clear()
        return true
    }
    // Friend and message links dismiss any pending event and voice dialogs as well as clearing
    // each other.
    if(m.friendLinks.open(m,url,ambiguous)){
        m.messageLinks.clear()
        m.eventLinks.pending?.let{m.eventLinks.dismiss(it)}
        m.voiceLinks.pending?.let{m.voiceLinks.dismiss(it)}
        return true
    }
    if(m.messageLinks.open(m,url,ambiguous)){
        m.friendLinks.clear()
        m.eventLinks.pending?.let{m.eventLinks.dismiss(it)}
        m.voiceLinks.pending?.let{m.voiceLinks.dismiss(it)}
        return true
    }
    return false
}

/// Consumes an ACTION_VIEW intent whose link was dispatched and clears its URI and
/// notification extras.
fun consumeNavigationIntent(m:InoriModel,intent:Intent):Boolean{
    // Only ACTION_VIEW intents with a data URI are considered; anything else is left untouched and
    // reported as unconsumed.
    if(intent.action!=Intent.ACTION_VIEW) return false
    val data=intent.dataString?:return false
    // Message or DM channel extras mark the link as ambiguous for the handlers. The intent is left
    // intact when no handler accepts it.
    if(!dispatchNavigationLink(m,data,intent.hasExtra("messageChannel")||intent.hasExtra("dmChannel"))) return false
    // The URI and notification extras are removed so that reading this intent again finds nothing
    // to dispatch.
    intent.data=null
    intent.removeExtra("messageChannel")
    intent.removeExtra("dmChannel")
    intent.removeExtra("notificationMessageId")
    intent.removeExtra("notificationRecipientId")
    return true
}

/**
 * Returns the channel row when it is a non-DM VOICE channel, optionally inside the given
 * community, in a community the user belongs to and viewable by the user; otherwise null.
 */
private fun memberVoice(m:InoriModel,data:JSONObject,channelId:Int,community:Int?=null):JSONObject?{
    val channel=rows(data,"channels").firstOrNull{id(it)==channelId&&s(it,"type")=="VOICE"&&!it.optBoolean("isDm")}?:return null
    // After an invite is accepted, this pins the channel to that community, so a bound target
    // elsewhere is not shown.
    if(community!=null&&id(channel,"communityId")!=community) return null
    // The community row must have isMember true; a missing flag counts as not a member.
    rows(data,"communities").firstOrNull{id(it)==id(channel,"communityId")&&it.optBoolean("isMember",false)}?:return null
    // A user without roleIds is treated as having no roles rather than failing.
    val roles=m.user(m.ownId).optJSONArray("roleIds") ?: org.json.JSONArray()
    // Holding role id 1 returns the channel without consulting per-channel permissions.
    if((0 until roles.length()).any{roles.optInt(it)==1}) return channel
    val authoritative=data.optJSONObject("channelPermissions")?.optJSONObject(channelId.toString())?.optJSONObject("permissions")
    // Otherwise VIEW_CHANNEL must be true in the snapshot's channelPermissions entry for this
    // channel; if the entry is missing, the result is null.
    return channel.takeIf{authoritative?.optBoolean("VIEW_CHANNEL")==true}
}

/**
 * Joining needs everything memberVoice checks plus join rights. These are granted by role id 1, or
 * else by both a role granting JOIN_VOICE_CHANNELS and a true JOIN in the snapshot's channel
 * permissions, the roles read from the snapshot (loaded after an invite's join).
 */
private fun canJoinLinkedVoice(m:InoriModel,data:JSONObject,channelId:Int,community:Int?=null):Boolean{
    val channel=memberVoice(m,data,channelId,community)?:return false
    // Unlike memberVoice, a missing membership row denies the join outright.
    val roles=rows(data,"members").firstOrNull{id(it)==m.ownId&&id(it,"communityId")==id(channel,"communityId")}?.optJSONArray("roles")?:return false
    val roleIds=(0 until roles.length()).mapTo(mutableSetOf()){index->roles.optInt(index)}
    if(1 in roleIds) return true
    // Role permissions come from the snapshot too, and must agree with its channel permissions
    // before a join is allowed.
    if(rows(data,"roles").asSequence().filter{id(it) in roleIds}.none{strings(it.optJSONArray("permissions")).contains("JOIN_VOICE_CHANNELS")}) return false
    val authoritative=data.optJSONObject("channelPermissions")?.optJSONObject(channelId.toString())?.optJSONObject("permissions")
    return authoritative?.optBoolean("JOIN")==true
}

/**
 * Gates the pending voice link on session state before showing anything, and moves the side
 * effects of dismissing and binding into effects so composition itself changes nothing.
 */
@Composable
fun VoiceLinkHost(
    m:InoriModel,
    providedJoin:(suspend (Int,() -> Boolean)->Unit)?=null
){
    val link=m.voiceLinks.pending?:return
    // A link bound to an account is stale once the user is signed out or the account generation
    // has changed, so it is dismissed.
    if(link.account!=null&&(!m.loggedIn||link.account!=m.accountGeneration)){
        LaunchedEffect(link){m.voiceLinks.dismiss(link)}
        return
    }
    // Nothing is shown while the model is still starting, and the link stays pending.
    if(m.starting) return
    // A link that arrived while signed out is bound to the new login first; the dialog appears on
    // a later composition.
    if(m.loggedIn&&link.account==null){
        LaunchedEffect(link,m.accountGeneration){m.voiceLinks.bindLogin(m,link)}
        return
    }
    // While signed out and waiting for login, the link stays pending but hidden.
    if(!m.loggedIn&&link.awaitingLogin) return
    // Keying on the link discards all remembered dialog state whenever a different link becomes
    // pending.
    key(link){VoiceLinkSurface(m,link,providedJoin)}
}

/**
 * Shows the dialog for one pending link. It owns the invite-accept, snapshot-load, permission and
 * join state, and each state change is guarded by isCurrentLink and the access revision.
 */
@Composable
private fun VoiceLinkSurface(
    m:InoriModel,
    link:PendingVoiceLink,
    providedJoin:(suspend (Int,() -> Boolean)->Unit)?
){
    val scope=rememberCoroutineScope()
    val context=LocalContext.current
    // A link tied to a navigation revision is dismissed once navigation moves on.
    if(link.navigation!=null&&link.navigation!=m.navigationRevision){
        LaunchedEffect(link,m.navigationRevision){m.voiceLinks.dismiss(link)}
        return
    }
    // 0 means no invite has been accepted yet; a positive value is the joined community id.
    val acceptedCommunity=remember{mutableIntStateOf(0)}
    // Channel bound by the accepted invite; 0 when the invite named no usable target.
    val boundTarget=remember{mutableIntStateOf(0)}
    val acceptInFlight=remember{mutableStateOf(false)}
    val targetUnavailableAfterAccept=remember{mutableStateOf(false)}
    val loading=remember{mutableStateOf(false)}
    val reason=remember{mutableStateOf("")}
    val snapshot=remember{mutableStateOf<JSONObject?>(null)}
    // -1 marks that no snapshot is loaded; a preview is used only when this equals the current
    // pollAccessRevision.
    val snapshotAccess=remember{mutableLongStateOf(-1L)}
    val joinInFlight=remember{mutableStateOf(false)}
    val retry=remember{mutableIntStateOf(0)}
    // Starts from the current mute setting and is applied to m.muted only when a join is
    // committed.
    val pendingJoinMuted=remember{mutableStateOf(m.muted)}
    // Holds the revisions captured when the microphone prompt was launched. Non-null also means a
    // prompt is outstanding, which blocks another join attempt.
    val permissionTicket=remember{mutableStateOf<VoicePermissionTicket?>(null)}
    val inviteConsent=remember(link){TemporaryInviteConsent()}
    // The invite's preview as the server answers it (its community), or its failure for a code it
    // doesn't know; null while loading.
    val invitation=remember(link){mutableStateOf<Result<JSONObject>?>(null)}
    // Read during composition so the snapshot effect below restarts when access changes.
    val access=m.pollAccessRevision
    val requestedId=link.target?.channelId
    val inviteMode=link.target?.invite!=null
    // Once an invite is accepted, its bound target replaces the requested id. A requested id such
    // as 3000000000 does not fit an Int and becomes 0, and the loader reports it as unavailable.
    val channelId=when{
        acceptedCommunity.intValue>0->boundTarget.intValue
        requestedId!=null&&requestedId<=Int.MAX_VALUE.toLong()->requestedId.toInt()
        else->0
    }
    // The permission result is ignored unless account, navigation, access, voice selection and
    // target all still match the ticket and the join is still valid.
    val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){
        val ticket=permissionTicket.value
        permissionTicket.value=null
        if(ticket==null||ticket.account!=m.accountGeneration||ticket.navigation!=m.navigationRevision||
            ticket.access!=m.pollAccessRevision||ticket.voice!=m.voiceSelectionRevision||ticket.target!=channelId||
            !validJoin(m,channelId,snapshot,link,snapshotAccess,acceptedCommunity)) return@rememberLauncherForActivityResult
        if(it) commitJoin(m,providedJoin,scope,channelId,snapshot,link,snapshotAccess,acceptedCommunity,joinInFlight,reason,pendingJoinMuted)
        else reason.value="microphone"
    }
    LaunchedEffect(link,m.loggedIn){
        val code=link.target?.invite
        if(code!=null&&m.loggedIn) invitation.value=try{Result.success(loginInvitePreview(m,code))}catch(exception:Exception){if(exception is CancellationException) throw exception;Result.failure(exception)}
    }
    // Clearing the ticket on disposal makes any late permission result return without acting.
    DisposableEffect(link){onDispose{permissionTicket.value=null}}
    // A link whose login was approved from the sign-in prompt accepts its invite automatically
    // once.
    LaunchedEffect(link){
        if(link.approvedLogin&&m.loggedIn) acceptInvite(link,m,scope,acceptInFlight,acceptedCommunity,reason,inviteConsent,boundTarget,targetUnavailableAfterAccept)
    }
    // Reloads the snapshot after acceptance, after an access change or when Retry increments
    // retry.
    LaunchedEffect(link,acceptedCommunity.intValue,access,retry.intValue){
        // The previous snapshot is cleared first, so an outdated preview is never shown during a
        // reload or after an early return.
        snapshot.value=null
        snapshotAccess.longValue=-1L
        // Invite links load nothing until the invite is accepted, because the target is not known
        // before then.
        if(!isCurrentLink(m,link)||!m.loggedIn||link.target==null||(inviteMode&&acceptedCommunity.intValue==0)) return@LaunchedEffect
        if(requestedId!=null&&requestedId>Int.MAX_VALUE.toLong()){
            reason.value="unavailable"
            return@LaunchedEffect
        }
        loading.value=true
        try{
            // The predicate lets the refresh stop once the link is no longer current or access has
            // changed.
            val fresh=m.refreshLinkedStructure{isCurrentLink(m,link)&&access==m.pollAccessRevision}
            // Results that arrive after the link or the access revision changed are discarded.
            if(isCurrentLink(m,link)&&access==m.pollAccessRevision){
                if(fresh==null) reason.value="read"
                else{
                    snapshot.value=fresh
                    snapshotAccess.longValue=access
                    if(reason.value=="read") reason.value=""
                }
            }
        }catch(exception:Exception){
            // Real cancellations propagate, while timeouts fall through and are reported as a read
            // failure.
            if(exception is CancellationException&&exception !is TimeoutCancellationException) throw exception
            if(isCurrentLink(m,link)&&access==m.pollAccessRevision) reason.value="read"
        }finally{if(isCurrentLink(m,link)) loading.value=false}
    }
    // Dismissing is blocked while an accept request is running, so its result cannot land on a
    // closed dialog.
    FixedSurfaceDialog({if(!acceptInFlight.value) m.voiceLinks.dismiss(link)}){
        val v=m.t("语音频道链接","Voice channel link")
        val invite=m.t("服务器邀请","Server invitation")
        val targetUnavailable=m.t("语音目标不可访问或已删除。","The voice destination is unavailable or was deleted.")
        // A snapshot from an older access revision is never displayed.
        val preview=snapshot.value?.takeIf{snapshotAccess.longValue==m.pollAccessRevision}
        val denied=channelId>0&&m.loggedIn&&!m.canViewMessageChannel(channelId)
        // After acceptance, the preview is restricted to the accepted community.
        val channel=preview?.let{memberVoice(m,it,channelId,acceptedCommunity.intValue.takeIf{value->value>0})}
        Column(Modifier.fillMaxWidth().heightIn(max=650.dp).verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
            Text(if(inviteMode)invite else v,style=MaterialTheme.typography.titleLarge)
            when{
                link.target==null->Text(m.t("链接无效或包含多个目标。","This link is invalid or contains multiple targets."),color=MaterialTheme.colorScheme.error)
                !m.loggedIn->{
                    Text(m.t(if(inviteMode)"接受后可登录并加入服务器；不会自动加入语音。" else "登录后可查看此语音频道；不会自动加入语音。",if(inviteMode)"Accept this invitation on sign-in to join its server. Audio will stay disconnected." else "Sign in to review this voice channel. Audio will stay disconnected."))
                    Button(onClick={if(isCurrentLink(m,link))m.voiceLinks.signIn(link,inviteMode)}){if(inviteMode)Text(m.t("登录并接受邀请","Sign in and accept invitation")) else Text(m.t("登录并预览","Sign in and preview"))}
                }
                // An invite whose preview failed (a code the server doesn't know) offers no Accept.
                inviteMode&&acceptedCommunity.intValue==0&&invitation.value?.isFailure==true->
                    Text(m.t("邀请无效或已过期。","This invite is invalid or has expired."),color=MaterialTheme.colorScheme.error)
                // An invite that has not been accepted shows its community and the consent
                // controls. Accept stays disabled while a request runs or while required consent is
                // missing.
                inviteMode&&acceptedCommunity.intValue==0->{
                    invitation.value?.getOrNull()?.optJSONObject("community")?.let{Text(s(it,"name"),style=MaterialTheme.typography.titleMedium)}
                    Text(m.t("接受邀请会加入此服务器，之后可查看授权的语音目标。不会自动加入语音。","Accepting joins this server. Its authorized voice destination can be reviewed afterward. Audio will stay disconnected."))
                    TemporaryInviteConsentContent(m,inviteConsent,acceptInFlight.value)
                    Button(onClick={acceptInvite(link,m,scope,acceptInFlight,acceptedCommunity,reason,inviteConsent,boundTarget,targetUnavailableAfterAccept)},enabled=!acceptInFlight.value&&(!inviteConsent.required||inviteConsent.accepted)){Text(m.t("接受邀请","Accept invitation"))}
                }
                else->{
                    if(acceptedCommunity.intValue>0) Text(m.t("邀请已接受。","Invitation accepted."))
                    if(denied) Text(targetUnavailable)
                    else if(channel!=null){
                        Text(s(channel,"name"),style=MaterialTheme.typography.titleMedium)
                        preview?.let{rows(it,"communities")}?.firstOrNull{id(it)==id(channel,"communityId")}?.let{community->s(community,"name")}?.let{name->Text(name)}
                        Text(m.t("预览不会切换当前聊天或加入语音。","Previewing keeps your current chat and does not join voice."))
                        if(!validJoin(m,channelId,snapshot,link,snapshotAccess,acceptedCommunity)) Text(m.t("你没有加入此语音频道的权限。","You do not have permission to join this voice channel."),color=MaterialTheme.colorScheme.error)
                        // The mute choice is frozen while a join is in flight.
                        Row(verticalAlignment=Alignment.CenterVertically,modifier=Modifier.fillMaxWidth()){Checkbox(checked=pendingJoinMuted.value,onCheckedChange={if(isCurrentLink(m,link)&&!joinInFlight.value) pendingJoinMuted.value=it});Text(m.t("加入时关闭麦克风","Join muted"))}
                        // Repeats the validity check at click time. If the user is already in this
                        // channel, the dialog closes and the voice page opens. Otherwise the join
                        // is committed when the microphone is granted; if not, a ticket is
                        // recorded before the permission request is launched.
                        Button(onClick={
                            if(!validJoin(m,channelId,snapshot,link,snapshotAccess,acceptedCommunity)||joinInFlight.value||permissionTicket.value!=null) return@Button
                            if(m.voiceChannel==channelId){m.voiceLinks.dismiss(link);m.setPage("voice");return@Button}
                            if(ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED) commitJoin(m,providedJoin,scope,channelId,snapshot,link,snapshotAccess,acceptedCommunity,joinInFlight,reason,pendingJoinMuted)
                            else{
                                // Captures the state that the permission callback compares against
                                // before committing.
                                permissionTicket.value=VoicePermissionTicket(m.accountGeneration,m.navigationRevision,m.pollAccessRevision,m.voiceSelectionRevision,channelId)
                                reason.value=""
                                permission.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },enabled=validJoin(m,channelId,snapshot,link,snapshotAccess,acceptedCommunity)&&!joinInFlight.value&&permissionTicket.value==null){if(m.voiceChannel==channelId) Text(m.t("返回语音通话","Focus voice call")) else Text(m.t("加入语音","Join voice"))}
                    }
                    else if(!loading.value&&reason.value!="read") Text(if(preview==null&&reason.value!="unavailable") m.t("正在读取预览…","Loading preview…") else if(!targetUnavailableAfterAccept.value&&channelId<=0&&requestedId==null) m.t("已加入服务器，此邀请没有可用的语音目标。","Server joined. This invite has no available voice destination.") else targetUnavailable)
                    // Retry increments the effect key, which restarts the snapshot load.
                    if(reason.value=="read") TextButton(onClick={if(isCurrentLink(m,link)) retry.intValue++},enabled=!loading.value){Text(m.t("重试读取","Retry"))}
                }
            }
            // The busy bar is hidden for a denied target unless an invite acceptance is running.
            if(acceptInFlight.value||(!denied&&(loading.value||joinInFlight.value||permissionTicket.value!=null))) BusyBar(Modifier.fillMaxWidth())
            // When the target is denied, only the read error is shown, so that other reasons do
            // not contradict the unavailable message.
            if(reason.value.isNotEmpty()&&(!denied||reason.value=="read")) Text(when(reason.value){"read"->m.t("无法读取预览，请重试。","Could not load this preview. Please retry.");"accept"->m.t("无法接受邀请，请重试。","Could not accept this invitation. Please retry.");"paused"->m.t("此服务器已暂停邀请，请稍后重试。","Invitations to this server are paused. Please try again later.");"microphone"->m.t("未获得麦克风权限，可以重试或关闭。","Microphone permission was not granted. Retry or close.");"join"->m.t("未能加入语音，请重试。","Could not join voice. Please retry.");else->m.t("语音目标不可访问。","Voice destination unavailable.")},color=MaterialTheme.colorScheme.error)
            TextButton(onClick={if(!acceptInFlight.value) m.voiceLinks.dismiss(link)},enabled=!acceptInFlight.value){Text(m.t("关闭","Close"))}
        }
    }
}

/// The link is still the pending one and its account and navigation bindings still hold:
/// an unbound link only while signed out, a bound link only for the signed-in account generation.
internal fun isCurrentLink(m:InoriModel,link:PendingVoiceLink):Boolean=m.voiceLinks.pending===link&&((link.account==null&&!m.loggedIn)||(m.loggedIn&&link.account==m.accountGeneration))&&(link.navigation==null||link.navigation==m.navigationRevision)

/**
 * True only when a current snapshot exists for this access revision, the link is still current,
 * the channel id is positive, the channel is viewable and canJoinLinkedVoice allows it.
 */
internal fun validJoin(
    m:InoriModel,channelId:Int,snapshot:MutableState<JSONObject?>,link:PendingVoiceLink,
    snapshotAccess:MutableLongState,acceptedCommunity:MutableIntState
):Boolean=snapshot.value?.let{preview->
    isCurrentLink(m,link)&&snapshotAccess.longValue==m.pollAccessRevision&&channelId>0&&!(m.loggedIn&&!m.canViewMessageChannel(channelId))&&
    canJoinLinkedVoice(m,preview,channelId,acceptedCommunity.intValue.takeIf{it>0})
}==true

/**
 * Starts at most one join. The same validity check is passed into the join so that it can stop if
 * the link or the permissions change mid-way.
 */
private fun commitJoin(
    m:InoriModel,providedJoin:(suspend (Int,() -> Boolean)->Unit)?,scope:CoroutineScope,
    target:Int,snapshot:MutableState<JSONObject?>,link:PendingVoiceLink,snapshotAccess:MutableLongState,
    acceptedCommunity:MutableIntState,joinInFlight:MutableState<Boolean>,reason:MutableState<String>,pendingJoinMuted:MutableState<Boolean>
){
    if(!validJoin(m,target,snapshot,link,snapshotAccess,acceptedCommunity)||joinInFlight.value) return
    joinInFlight.value=true
    reason.value=""
    // The mute choice is applied before the join starts.
    m.muted=pendingJoinMuted.value
    val action:suspend ()->Unit={
        try{
            if(providedJoin!=null) providedJoin.invoke(target){isCurrentLink(m,link)&&validJoin(m,target,snapshot,link,snapshotAccess,acceptedCommunity)}
            else m.joinVoice(target,{isCurrentLink(m,link)&&validJoin(m,target,snapshot,link,snapshotAccess,acceptedCommunity)},false)
        }catch(exception:CancellationException){throw exception}
        catch(error:Exception){if(isCurrentLink(m,link)) reason.value="join"}
        finally{if(isCurrentLink(m,link)) joinInFlight.value=false}
    }
    // An injected join runs in the composition scope; otherwise the model's own m.run executes it.
    if(providedJoin!=null) scope.launch{action()} else m.run(action)
}

/**
 * Sends the invite code at most once per link, then records the joined community and its bound
 * voice target for the snapshot effect.
 */
private fun acceptInvite(
    link:PendingVoiceLink,m:InoriModel,scope:CoroutineScope,acceptInFlight:MutableState<Boolean>,
    acceptedCommunity:MutableIntState,reason:MutableState<String>,inviteConsent:TemporaryInviteConsent,
    boundTarget:MutableIntState,targetUnavailable:MutableState<Boolean>
){
    // Voice-id links have no invite and return at once.
    val invite=link.target?.invite?:return
    // Only one accept runs at a time, and none runs after a community has been accepted.
    if(!isCurrentLink(m,link)||!m.loggedIn||acceptInFlight.value||acceptedCommunity.intValue>0) return
    acceptInFlight.value=true
    reason.value=""
    scope.launch {
        try{
            val feature=m.bootstrap.optJSONObject("features")
            // When the invitePreview feature is on, consent must be granted first; refusing ends
            // the attempt, and finally clears the in-flight flag.
            if(feature!=null&&feature.optBoolean("invitePreview")&&
                !inviteConsent.allow(invite,{isCurrentLink(m,link)},{loginInvitePreview(m,invite)})) return@launch
            if(!isCurrentLink(m,link)) return@launch
            // The result is rechecked after the mutate call, so a reply for a dismissed or
            // replaced link changes nothing. An error whose message matches the paused-invitations
            // text is reported as "paused"; any other error is reported as "accept".
            val joined=jo(m.rpc.mutate("communities.join",obj("code" to invite)))
            if(!isCurrentLink(m,link)) return@launch
            val community=joined.optLong("communityId")
            // A communityId missing or outside 1..Int.MAX_VALUE throws, and the attempt is
            // reported as an accept failure.
            if(community !in 1..Int.MAX_VALUE) error("Missing invitation community")
            acceptedCommunity.intValue=community.toInt()
            // The joined server's members are now users this account shares a server with.
            m.refreshRelations()
            val target=joined.optLong("targetChannelId")
            // A missing or oversized target leaves boundTarget at 0. The dialog then reports that
            // the server has no available voice destination, unless targetUnavailable is set.
            boundTarget.intValue=if(target in 1..Int.MAX_VALUE) target.toInt() else 0
            targetUnavailable.value=joined.optBoolean("targetUnavailable")
        }catch(exception:CancellationException){throw exception}
        catch(error:Exception){if(isCurrentLink(m,link)) reason.value=if(error.message=="Invitations to this server are paused. Please try again later.") "paused" else "accept"}
        finally{if(isCurrentLink(m,link)) acceptInFlight.value=false}
    }
}
