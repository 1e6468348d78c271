/*
 * Keeps each account's unsent cloud drafts in a pending map, saved to SharedPreferences under the
 * bound account, and pushes them to the server through rpc. bind must run first to pick the
 * account and load its pending drafts. apply then merges a server payload into snapshot and turns
 * on enabled, which queue and flush need. revisions holds the highest server revision seen per
 * draft key; a draft that hits a conflict is marked blocked and is skipped by flush until resolve
 * settles it. Suspending calls run one at a time under gate and drop their result if the account
 * changes while they await the server.
 */
package chat.inorivoice.android

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class CloudUserData(context: Context, private val rpc: Rpc) {
    private val storage = context.getSharedPreferences("cloud-drafts", Context.MODE_PRIVATE)
    /**
     * An empty account means nothing is bound, and persist then writes nothing.
     */
    private var account = ""
    var enabled = false
        private set
    var snapshot = JSONObject()
        private set
    private var pending = JSONObject()
    /**
     * Keyed like pending, for example "5:12". Supplies expectedRevision for new edits and detects
     * saves that a newer server revision has already overtaken.
     */
    private val revisions = mutableMapOf<String, Int>()
    private val gate = Mutex()
    /**
     * bind bumps this counter so preference calls started for an earlier account can see the
     * change and stop.
     */
    private var accountGeneration = 0L

    fun bind(scope: String) {
        // Binding the same scope again keeps the current pending edits and revisions.
        if (account == scope) return
        accountGeneration += 1
        account = scope
        enabled = false
        revisions.clear()
        snapshot = JSONObject()
        // Missing or corrupt stored JSON falls back to an empty map instead of failing bind.
        // enabled stays false until apply sees server data.
        pending = try { JSONObject(storage.getString(scope, "{}")!!) } catch (_: Throwable) { JSONObject() }
    }

    private fun persist() {
        if (account.isNotEmpty()) storage.edit().putString(account, pending.toString()).apply()
    }

    /**
     * Channel 5 with parent 12 gives "5:12". Drafts without a parent use parent 0, as in "5:0".
     */
    private fun key(channel: Int, parent: Int) = "$channel:$parent"

    fun hasPending(channel: Int, parent: Int = 0): Boolean {
        return pending.has(key(channel, parent))
    }

    fun clearIfMatches(channel: Int, parent: Int, html: String) {
        // The pending copy wins over the snapshot copy. A matching draft that is not blocked is
        // cleared by queueing empty content and title.
        val draft = pending.optJSONObject(key(channel, parent))
            ?: rows(snapshot, "drafts").firstOrNull { it.id("channelId") == channel && it.id("parentMessageId") == parent }
            ?: return
        if (draft.s("content") == html && !draft.optBoolean("blocked")) queue(channel, parent, "", "")
    }

    fun queue(channel: Int, parent: Int, html: String, title: String) {
        // Edits are dropped until apply has enabled syncing, and for non-positive channels.
        if (!enabled || channel <= 0) return
        val draftKey = key(channel, parent)
        val existing = pending.optJSONObject(draftKey)
        if (existing?.s("content") == html && existing.s("title") == title) return
        val stored = rows(snapshot, "drafts").firstOrNull { it.id("channelId") == channel && it.id("parentMessageId") == parent }
        // With no pending entry, an edit that equals the server copy in snapshot is not queued.
        if (existing == null && stored?.s("content") == html && stored.s("title") == title) return
        pending.put(draftKey, obj(
            "channelId" to channel,
            "parentMessageId" to parent,
            "content" to html,
            "title" to title,
            "expectedRevision" to (existing?.optInt("expectedRevision") ?: revisions[draftKey] ?: 0),
            "blocked" to (existing?.optBoolean("blocked") ?: false),
        ))
        persist()
    }

    fun apply(data: JSONObject): List<JSONObject> {
        val changed = mutableListOf<JSONObject>()
        rows(data, "drafts").forEach { draft ->
            val draftKey = key(draft.id("channelId"), draft.id("parentMessageId"))
            // Rows older than the known revision are skipped: with 4 known, revision 3 is ignored
            // and 4 is accepted. Rows that have a pending local edit are left out of the returned
            // list.
            if ((revisions[draftKey] ?: -1) > draft.optInt("revision")) return@forEach
            revisions[draftKey] = draft.optInt("revision")
            if (!pending.has(draftKey)) changed += draft
        }
        // Snapshot copies with a higher revision replace incoming rows. Snapshot entries absent
        // from data are kept, so drafts and preferences never move to an older revision.
        val drafts = rows(data, "drafts").associateBy { key(it.id("channelId"), it.id("parentMessageId")) }.toMutableMap()
        rows(snapshot, "drafts").forEach { draft ->
            val draftKey = key(draft.id("channelId"), draft.id("parentMessageId"))
            if ((drafts[draftKey]?.optInt("revision") ?: -1) < draft.optInt("revision")) drafts[draftKey] = draft
        }
        val prefs = rows(data, "preferences").associateBy { it.s("key") }.toMutableMap()
        rows(snapshot, "preferences").forEach { preference ->
            if ((prefs[preference.s("key")]?.optInt("revision") ?: -1) < preference.optInt("revision")) {
                prefs[preference.s("key")] = preference
            }
        }
        // The other fields of data are copied, and drafts and preferences become the merged lists.
        snapshot = JSONObject(data.toString())
            .put("drafts", JSONArray(drafts.values.toList()))
            .put("preferences", JSONArray(prefs.values.toList()))
        enabled = true
        return changed
    }

    /**
     * conflicts returns only blocked entries. pendingDrafts returns every unsent entry.
     */
    fun conflicts() = pending.keys().asSequence().mapNotNull { pending.optJSONObject(it) }.filter { it.optBoolean("blocked") }.toList()
    fun pendingDrafts() = pending.keys().asSequence().mapNotNull { pending.optJSONObject(it) }.toList()

    fun preserveConflict(channel: Int, parent: Int, html: String, title: String) {
        // If queue returns early, an existing pending entry is still marked blocked. With no
        // entry, nothing is marked.
        queue(channel, parent, html, title)
        pending.optJSONObject(key(channel, parent))?.put("blocked", true)
        persist()
    }

    suspend fun flush(): Unit = gate.withLock {
        if (!enabled) return@withLock
        val sessionAccount = account
        // The keys are copied to a list because the loop removes and edits pending entries.
        for (draftKey in pending.keys().asSequence().toList()) {
            // An account switch during an earlier await stops the flush, and the leftover work
            // stays in the previous account's storage.
            if (account != sessionAccount) return
            val draft = pending.optJSONObject(draftKey) ?: continue
            if (draft.optBoolean("blocked")) continue
            val next = try {
                val request = JSONObject(draft.toString()).apply { remove("blocked") }
                jo(rpc.mutate("userData.saveDraft", request))
            } catch (error: RpcFailure) {
                if (account != sessionAccount) return
                // CONFLICT and FORBIDDEN block this draft and the loop moves on. Any other failure
                // ends the flush and leaves the remaining drafts pending.
                if (error.code !in listOf("CONFLICT", "FORBIDDEN")) throw error
                pending.optJSONObject(draftKey)?.put("blocked", true)
                persist()
                continue
            }
            if (account != sessionAccount) return
            val savedRevision = next.optInt("revision")
            val currentRevision = revisions[draftKey] ?: 0
            // If apply recorded a newer revision while this save was in flight, the saved copy is
            // stale, so the draft is blocked instead.
            if (currentRevision > savedRevision) {
                pending.optJSONObject(draftKey)?.put("blocked", true)
                persist()
                continue
            }
            revisions[draftKey] = savedRevision
            rows(snapshot, "drafts")
                .filter { key(it.id("channelId"), it.id("parentMessageId")) != draftKey }
                .let { snapshot.put("drafts", JSONArray(it + next)) }
            val current = pending.optJSONObject(draftKey)
            // If queue replaced the entry during the await, the newer edit stays pending and is
            // rebased on the revision just saved, so the next flush does not conflict with this
            // save.
            if (current === draft) pending.remove(draftKey)
            else current?.put("expectedRevision", savedRevision)
            persist()
        }
    }

    suspend fun savePreference(key: String, value: Any) {
        // Captured before locking so that a rebind while waiting drops this call.
        val generation = accountGeneration
        gate.withLock {
            if (!enabled || generation != accountGeneration) return@withLock
            // Fetches the current revision just before saving. The reply is ignored and snapshot
            // is not updated.
            val current = jo(rpc.query("userData.get"))
            if (generation != accountGeneration) return@withLock
            val revision = rows(current, "preferences").firstOrNull { it.s("key") == key }?.optInt("revision") ?: 0
            rpc.mutate("userData.savePreference", obj("key" to key, "value" to value, "expectedRevision" to revision))
        }
    }

    /**
     * Reads, changes and writes the notificationMutes map. A null until is stored as JSON null,
     * and remove deletes the scope key. Returns the updated snapshot, or null if the account
     * changed.
     */
    suspend fun updateNotificationMute(scopeKey: String, until: Long?, remove: Boolean): JSONObject? {
        val generation = accountGeneration
        return gate.withLock {
            if (generation != accountGeneration) return@withLock null
            // An invalid key throws IllegalArgumentException, and an unready state throws
            // IllegalStateException.
            require(NotificationMutePolicy.validKey(scopeKey))
            if (!enabled) error("Cloud preferences are not ready")
            val current = jo(rpc.query("userData.get"))
            if (generation != accountGeneration) return@withLock null
            val existing = rows(current, "preferences").firstOrNull { it.s("key") == "notificationMutes" }
            val mutes = JSONObject(existing?.optJSONObject("value")?.toString() ?: "{}")
            if (remove) mutes.remove(scopeKey)
            else mutes.put(scopeKey, until ?: JSONObject.NULL)
            val saved = jo(rpc.mutate("userData.savePreference", obj(
                "key" to "notificationMutes",
                "value" to mutes,
                "expectedRevision" to (existing?.optInt("revision") ?: 0),
            )))
            if (generation != accountGeneration) return@withLock null
            if (saved.s("key") != "notificationMutes" || saved.optJSONObject("value") == null) error("Missing saved preference")
            // Passing the saved row through apply keeps whichever preference copy has the higher
            // revision.
            apply(obj("preferences" to JSONArray(listOf(saved))))
            snapshot
        }
    }

    /**
     * keepLocal false discards the local draft and takes the server state. keepLocal true
     * overwrites the server, using its current revision as expectedRevision.
     */
    suspend fun resolve(channel: Int, parent: Int, keepLocal: Boolean): JSONObject? = gate.withLock {
        val sessionAccount = account
        val draftKey = key(channel, parent)
        val localDraft = pending.optJSONObject(draftKey)
        val current = jo(rpc.query("userData.get"))
        // Stops if the account switched or the pending entry was replaced while the server was
        // queried.
        if (account != sessionAccount || pending.optJSONObject(draftKey) != localDraft) return@withLock null
        val currentDraft = rows(current, "drafts").firstOrNull { it.id("channelId") == channel && it.id("parentMessageId") == parent }
        if (!keepLocal) {
            apply(current)
            pending.remove(draftKey)
            persist()
            return@withLock currentDraft
        }
        val draft = pending.optJSONObject(draftKey) ?: return@withLock currentDraft
        val request = JSONObject(draft.toString()).apply {
            remove("blocked")
            put("expectedRevision", currentDraft?.optInt("revision") ?: 0)
        }
        val next = jo(rpc.mutate("userData.saveDraft", request))
        if (sessionAccount != account) return@withLock null
        val knownRevision = revisions[draftKey] ?: 0
        // Same stale-save check as flush: the draft stays pending but blocked.
        if (knownRevision > next.optInt("revision")) {
            pending.optJSONObject(draftKey)?.put("blocked", true)
            persist()
            return@withLock null
        }
        revisions[draftKey] = next.optInt("revision")
        val others = rows(snapshot, "drafts").filter { key(it.id("channelId"), it.id("parentMessageId")) != draftKey }
        snapshot.put("drafts", JSONArray(others + next))
        // Returns the saved row only when no newer local edit arrived. Otherwise that edit is
        // rebased on the new revision and null is returned.
        if (pending.optJSONObject(draftKey) === draft) {
            pending.remove(draftKey)
            persist()
            next
        } else {
            pending.optJSONObject(draftKey)?.put("expectedRevision", next.optInt("revision"))?.put("blocked", false)
            persist()
            null
        }
    }
}
