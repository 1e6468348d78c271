/*
 * Shows a dialog where members read and accept a community's rules and see their effective
 * permissions per channel, and where managers edit the rules or time out members. All state is
 * remembered against the ManagementEdit. Loading and every mutation run through edit.perform. Each
 * action goes through change: it sends an RPC, sets refreshing, then calls refreshPolicy.
 * refreshPolicy reloads through loadPolicy and refreshes the structure. Any result is dropped once
 * isCurrent shows that the edit or the navigation revision has moved on. A revision counter on the
 * rules draft keeps reloads from overwriting unsaved typing.
 */
package chat.inorivoice.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
fun CommunityPolicy(m: InoriModel, close:()->Unit) {
    // Captured once per composition and passed to every helper, so a result that arrives after
    // navigation fails isCurrent and is discarded.
    val navigationRevision=m.navigationRevision
    val edit=rememberManagementEdit(m,navigationRevision to "policy")
    val c=edit.community
    val p=remember(edit){mutableStateOf<JSONObject?>(null)}
    val rules=remember(edit){mutableStateOf("")}
    val loadedRules=remember(edit){mutableStateOf("")}
    // Rises by one on each keystroke that changes the text. loadPolicy compares it before and
    // after its query to detect typing during a load.
    val rulesRevision=remember(edit){mutableLongStateOf(0L)}
    val refreshing=remember(edit){mutableStateOf(false)}
    // Holds the draft revision sent with a rules save, otherwise null. For example, a save at
    // revision 5 stores 5. If no key is pressed before the reload, the editor takes the server
    // text.
    val submittedRulesRevision=remember(edit){mutableStateOf<Long?>(null)}
    // Zero means no member is chosen, and Apply stays disabled until a chip is picked.
    val target=remember(edit){mutableIntStateOf(0)}
    // Duration in minutes. Zero lifts the timeout.
    val mins=remember(edit){mutableIntStateOf(10)}
    LaunchedEffect(edit) {
        edit.perform { refreshPolicy(m,c,rulesRevision,rules,loadedRules,edit,navigationRevision,p,submittedRulesRevision,refreshing) } }
    BottomSurfaceDialog({edit.dismiss(close)}) { Column(Modifier.heightIn(max=650.dp).imePadding().verticalScroll(rememberScrollState()).padding(18.dp),verticalArrangement=Arrangement.spacedBy(10.dp)) {
        Text(m.t("服务器规则与权限","Server rules & permissions"),style=MaterialTheme.typography.titleLarge)
        Text(m.t("接受最新规则后才能发送消息和加入语音。","Accept the latest rules before sending messages or joining voice."))
        // An edit longer than 4000 characters is rejected whole, not truncated. An unchanged value
        // does not bump the revision.
        OutlinedTextField(rules.value,{if(it.length<=4000&&it!=rules.value){rules.value=it;rulesRevision.value+=1}},Modifier.fillMaxWidth(),readOnly=!m.can("MANAGE_SETTINGS"),label={Text(m.t("规则","Rules"))})
        if (edit.busy) BusyBar(Modifier.fillMaxWidth())
        // If refreshing is still true, the mutation succeeded and only the reload failed. Retry
        // reruns refreshPolicy, which then also refreshes the structure.
        if (edit.error.isNotEmpty()) { Text(if(refreshing.value)m.t("修改已保存，刷新失败。草稿已保留。","Changes were saved, but refresh failed. Your draft is kept.") else edit.error,color=MaterialTheme.colorScheme.error); TextButton({if(isCurrent(edit,navigationRevision,m))edit.perform{refreshPolicy(m,c,rulesRevision,rules,loadedRules,edit,navigationRevision,p,submittedRulesRevision,refreshing)}},enabled=!edit.busy){Text(m.t("重试","Retry"))} }
        // Enabled only once p.value has loaded. expectedRevision sends the last rulesRevision seen
        // from the server, and the current draft revision is passed so the reload can adopt the
        // saved text.
        if (m.can("MANAGE_SETTINGS")) Button({change(edit,navigationRevision,m,refreshing,submittedRulesRevision,c,rulesRevision,rules,loadedRules,p,"communities.updateRules",obj("communityId" to c,"rules" to rules.value,"expectedRevision" to p.value!!.optInt("rulesRevision")),rulesRevision.value)},enabled=!edit.busy&&!refreshing.value&&p.value!=null){Text(m.t("保存规则","Save rules"))}
        // Accept appears only for non-blank rules whose accepted revision lags, for example
        // accepted 2 against current 3.
        p.value?.let { d -> val text=s(d,"rules"); if(text.isNotBlank()&&d.optInt("acceptedRulesRevision")<d.optInt("rulesRevision"))
            Button({change(edit,navigationRevision,m,refreshing,submittedRulesRevision,c,rulesRevision,rules,loadedRules,p,"communities.acceptRules",obj("communityId" to c,"revision" to d.optInt("rulesRevision")))},enabled=!edit.busy&&!refreshing.value){Text(m.t("接受规则","Accept rules"))}
            // timeoutUntil is in epoch milliseconds and shows only while in the future. The locale
            // follows m.english.
            if(d.optLong("timeoutUntil")>System.currentTimeMillis()) Text(m.t("发言限制结束：","Timeout ends: ")+DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,if(m.english)Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE).format(Date(d.optLong("timeoutUntil"))))
            Text(m.t("有效权限","Effective permissions"),style=MaterialTheme.typography.titleMedium); val pm=d.optJSONObject("permissions")?:JSONObject()
            // Each key is a channel id string, shown as the channel name when a channel matches
            // and as the raw key otherwise. Only permissions set to true are listed.
            pm.keys().forEach { k -> val ch=m.channels.firstOrNull{id(it)==k.toIntOrNull()}?.let{s(it,"name")}?:k; Text(ch); val one=pm.optJSONObject(k)?.optJSONObject("permissions")?:JSONObject(); Text(one.keys().asSequence().filter{one.optBoolean(it)}.joinToString(" · "){permissionLabel(m,it)}) } }
        // The member's own entry is left out. For 60 minutes, until is now plus 3,600,000 ms. For
        // 0, until is null.
        if(m.can("MANAGE_USERS")) { Text(m.t("成员发言限制","Member timeout")); Row(Modifier.horizontalScroll(rememberScrollState())) { m.members().filter{id(it)!=m.ownId}.forEach{u->FilterChip(target.intValue==id(u),{target.intValue=id(u)},label={Text(s(u,"name"))},enabled=!edit.busy&&!refreshing.value)} }; FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) { listOf(10 to m.t("10 分钟","10 min"),60 to m.t("1 小时","1 h"),1440 to m.t("1 天","1 day"),0 to m.t("取消","Unmute")).forEach{(v,l)->FilterChip(mins.intValue==v,{mins.intValue=v},label={Text(l)},enabled=!edit.busy&&!refreshing.value)} }; Button({val until=if(mins.intValue==0)null else System.currentTimeMillis()+mins.intValue*60_000L
            change(edit,navigationRevision,m,refreshing,submittedRulesRevision,c,rulesRevision,rules,loadedRules,p,"communities.timeout",obj("communityId" to c,"userId" to target.intValue,"until" to until))},enabled=!edit.busy&&!refreshing.value&&target.intValue!=0&&p.value!=null){Text(m.t("应用","Apply"))} }
        } }
}

private fun isCurrent(edit:ManagementEdit,navigationRevision:Long,m:InoriModel):Boolean=edit.current()&&navigationRevision==m.navigationRevision
/**
 * Replaces the policy and decides whether the editor may take the server's rules text.
 */
private suspend fun loadPolicy(m:InoriModel,c:Int,rulesRevision:MutableLongState,rules:MutableState<String>,loadedRules:MutableState<String>,edit:ManagementEdit,navigationRevision:Long,p:MutableState<JSONObject?>,submittedRulesRevision:MutableState<Long?>){
    // Both values are taken before the suspending query, so any typing during the load shows up as
    // a changed revision.
    val draftRevision=rulesRevision.longValue
    val shouldReplaceEditor=rules.value==loadedRules.value
    // A stale response returns before any state is touched.
    val loaded=jo(m.rpc.query("communities.policy",obj("communityId" to c))); if(!isCurrent(edit,navigationRevision,m)) return
    p.value=loaded
    // Overwrite the editor only if it was untouched during the load, or if it holds the draft that was just submitted
    if((shouldReplaceEditor&&draftRevision==rulesRevision.longValue)||submittedRulesRevision.value==rulesRevision.longValue) rules.value=s(loaded,"rules")
    // Always updated, so the next load compares against the newest server text.
    loadedRules.value=s(loaded,"rules")
}
/**
 * After a mutation, refreshing is true, so the structure is refreshed as well. If the load or the
 * structure refresh throws, the last line is never reached and refreshing stays true, which
 * selects the "saved but refresh failed" message.
 */
private suspend fun refreshPolicy(m:InoriModel,c:Int,rulesRevision:MutableLongState,rules:MutableState<String>,loadedRules:MutableState<String>,edit:ManagementEdit,navigationRevision:Long,p:MutableState<JSONObject?>,submittedRulesRevision:MutableState<Long?>,refreshing:MutableState<Boolean>){
    loadPolicy(m,c,rulesRevision,rules,loadedRules,edit,navigationRevision,p,submittedRulesRevision)
    if(!isCurrent(edit,navigationRevision,m)) return
    if(refreshing.value)m.refreshStructure()
    if(isCurrent(edit,navigationRevision,m)){refreshing.value=false;submittedRulesRevision.value=null}
}
/**
 * Ignores a call while another action runs or a refresh is pending. submittedRulesDraft is null
 * except for rules saves.
 */
private fun change(edit:ManagementEdit,navigationRevision:Long,m:InoriModel,refreshing:MutableState<Boolean>,submittedRulesRevision:MutableState<Long?>,c:Int,rulesRevision:MutableLongState,rules:MutableState<String>,loadedRules:MutableState<String>,p:MutableState<JSONObject?>,path:String,input:JSONObject,submittedRulesDraft:Long?=null){
    if(!isCurrent(edit,navigationRevision,m)||edit.busy||refreshing.value)return
    edit.perform { m.rpc.mutate(path,input); if(!isCurrent(edit,navigationRevision,m)) return@perform
        // Set only after mutate returns, so a failed mutation never shows the "saved" wording.
        refreshing.value=true; submittedRulesRevision.value=submittedRulesDraft
        refreshPolicy(m,c,rulesRevision,rules,loadedRules,edit,navigationRevision,p,submittedRulesRevision,refreshing) }
}
