// Stand-in for the chat server: the paths of the channel management area - channels.reorder and
// categories.reorder (with the expected current order), a channel's permission overrides
// (channels.getPermissions / updatePermissions for @everyone, a role or a member, and
// syncPermissions with its category) and a category's permission template
// (categories.getPermissions / updatePermissions, applied to the channels synced with it).
// The channel settings channels.update keeps beyond the columns (private, forum tags) live here too.
package chat.inorivoice.stub

import org.json.JSONArray
import org.json.JSONObject

/** The area's state: member overrides, synced channels, category templates and extra channel settings. */
class ChannelAdminState {
    /** channel -> user -> override (allow, deny). */
    val userOverrides = mutableMapOf<Int, MutableMap<Int, Override>>()
    val synced = mutableSetOf<Int>()
    /** category -> template {private, everyone:[{permission,allow}], targets:[{kind,id,permissions}]}. */
    val templates = mutableMapOf<Int, JSONObject>()
    /** channel -> {private, forumTags, forumRequireTag}. */
    val settings = mutableMapOf<Int, JSONObject>()
}

fun Store.channelAdmin(): ChannelAdminState = area("channelAdmin") { ChannelAdminState() }

/** The fields channelJson adds: the settings above and whether the channel follows its category. */
fun channelAdminFields(store: Store, ch: Channel, json: JSONObject) {
    val state = store.channelAdmin()
    state.settings[ch.id]?.let { s -> s.keys().forEach { json.put(it, s.get(it)) } }
    if (!ch.isConversation) json.put("permissionsSynced", ch.id in state.synced)
}

/** A member's own overrides on the channel, applied after the roles' (denies first, then allows). */
fun applyUserOverride(store: Store, userId: Int, ch: Channel, granted: Set<String>): Set<String> =
    store.channelAdmin().userOverrides[ch.id]?.get(userId)?.let { granted - it.deny + it.allow } ?: granted

// The app names joining voice "JOIN"; the store's permission is JOIN_VOICE_CHANNELS.
private fun toStore(key: String) = if (key == "JOIN") "JOIN_VOICE_CHANNELS" else key
private fun toApp(key: String) = if (key == "JOIN_VOICE_CHANNELS") "JOIN" else key

private fun rows(o: Override?): List<JSONObject> =
    o?.allow.orEmpty().map { json("permission" to toApp(it), "allow" to true) } + o?.deny.orEmpty().map { json("permission" to toApp(it), "allow" to false) }

/** [{permission, allow}] (allow true / false; null or missing = no override) as an override. */
private fun overrideOf(roleId: Int, list: JSONArray?): Override {
    val entries = list.objects().filter { it.opt("allow") is Boolean }
    return Override(roleId, entries.filter { it.getBoolean("allow") }.map { toStore(it.getString("permission")) }.toSet(),
        entries.filter { !it.getBoolean("allow") }.map { toStore(it.getString("permission")) }.toSet())
}

private fun Store.everyoneRole(communityId: Int): Role =
    roles.values.firstOrNull { it.communityId == communityId && it.isDefault } ?: throw RpcError("BAD_REQUEST", "The community has no default role")

private fun Store.managedChannel(call: Call): Channel {
    val channel = channel(call.int("channelId")).takeIf { !it.isConversation } ?: throw RpcError("NOT_FOUND", "Channel not found")
    requireCommunity(call.userId, channel.communityId, "MANAGE_CHANNEL_PERMISSIONS")
    return channel
}

private fun Store.managedCategory(call: Call): Category {
    val category = categories[call.int("categoryId")] ?: throw RpcError("NOT_FOUND", "Category not found")
    requireCommunity(call.userId, category.communityId, "MANAGE_CHANNEL_PERMISSIONS")
    return category
}

/** Replaces the channel's overrides with its category's template and marks it synced. */
private fun Store.applyTemplate(ch: Channel, template: JSONObject) {
    val everyone = everyoneRole(ch.communityId)
    val base = overrideOf(everyone.id, template.optJSONArray("everyone"))
    val targets = template.optJSONArray("targets").objects()
    ch.overrides.clear()
    ch.overrides += Override(everyone.id, base.allow - if (template.optBoolean("private")) setOf("VIEW_CHANNEL") else emptySet(),
        base.deny + if (template.optBoolean("private")) setOf("VIEW_CHANNEL") else emptySet())
    targets.filter { it.optString("kind") != "user" }.forEach { ch.overrides += overrideOf(it.getInt("id"), it.optJSONArray("permissions")) }
    channelAdmin().userOverrides[ch.id] = targets.filter { it.optString("kind") == "user" }
        .associate { it.getInt("id") to overrideOf(0, it.optJSONArray("permissions")) }.toMutableMap()
    channelAdmin().synced += ch.id
}

/** A category's channels in their shown order, private discussions left out. */
private fun Store.categoryOrder(communityId: Int, categoryId: Int?): List<Int> = channels.values
    .filter { it.communityId == communityId && it.categoryId == categoryId && it.kind != "private" }
    .sortedWith(compareBy({ it.position }, { it.id })).map { it.id }

fun Routes.installChannelAdmin() {
    mutation("channels.reorder") { call ->
        val store = call.store
        val categoryId = call.optInt("categoryId")?.takeIf { it > 0 }
        val ids = call.input.optJSONArray("channelIds").ints()
        val moved = ids.map { store.channel(it) }
        val communityId = categoryId?.let { store.categories[it]?.communityId ?: throw RpcError("NOT_FOUND", "Category not found") }
            ?: moved.firstOrNull()?.communityId ?: throw RpcError("BAD_REQUEST", "channelIds is required")
        store.requireCommunity(call.userId, communityId, "MANAGE_CHANNELS")
        if (moved.any { it.communityId != communityId || it.isConversation } || ids.toSet().size != ids.size) throw RpcError("BAD_REQUEST", "Channels must belong to the community")
        call.input.optJSONArray("expectedChannelIds")?.let { expected ->
            if (expected.ints() != store.categoryOrder(communityId, categoryId)) throw RpcError("CONFLICT", "The channel order changed")
        }
        // Channels of the category left out of the list keep their order after the listed ones.
        val rest = store.categoryOrder(communityId, categoryId).filter { it !in ids }
        (ids + rest).forEachIndexed { index, id -> store.channel(id).apply { this.categoryId = categoryId; position = index } }
        json("categoryId" to categoryId, "channelIds" to ids + rest)
    }

    mutation("categories.reorder") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        store.requireCommunity(call.userId, communityId, "MANAGE_CATEGORIES")
        val current = store.categories.values.filter { it.communityId == communityId }.sortedWith(compareBy({ it.position }, { it.id })).map { it.id }
        val ids = call.input.optJSONArray("categoryIds").ints()
        if (ids.sorted() != current.sorted()) throw RpcError("BAD_REQUEST", "categoryIds must list the community's categories")
        call.input.optJSONArray("expectedCategoryIds")?.let { if (it.ints() != current) throw RpcError("CONFLICT", "The category order changed") }
        ids.forEachIndexed { index, id -> store.categories.getValue(id).position = index }
        json("communityId" to communityId, "categoryIds" to ids)
    }

    query("channels.getPermissions") { call ->
        val store = call.store
        val ch = store.managedChannel(call)
        val everyone = store.everyoneRole(ch.communityId)
        json(
            "channelId" to ch.id, "categoryId" to ch.categoryId, "permissionsSynced" to (ch.id in store.channelAdmin().synced),
            "everyonePermissions" to rows(ch.overrides.firstOrNull { it.roleId == everyone.id }),
            "communityRolePermissions" to ch.overrides.filter { it.roleId != everyone.id }.flatMap { o ->
                rows(o).map { it.put("communityRoleId", o.roleId).put("roleId", o.roleId) }
            },
            "userPermissions" to store.channelAdmin().userOverrides[ch.id].orEmpty().flatMap { (userId, o) -> rows(o).map { it.put("userId", userId) } },
            "communityRoles" to store.roles.values.filter { it.communityId == ch.communityId && !it.isDefault }.sortedBy { it.position }
                .map { json("id" to it.id, "name" to it.name) },
        )
    }

    mutation("channels.updatePermissions") { call ->
        val store = call.store
        val ch = store.managedChannel(call)
        val overrides = call.input.optJSONArray("overrides").objects()
        // Listed permissions take the given state (true allow, false deny, null none); others keep theirs.
        fun merge(old: Override?, roleId: Int): Override {
            val keys = overrides.map { toStore(it.getString("permission")) }.toSet()
            val next = overrideOf(roleId, JSONArray(overrides))
            return Override(roleId, old?.allow.orEmpty() - keys + next.allow, old?.deny.orEmpty() - keys + next.deny)
        }
        val userId = call.optInt("userId")
        if (userId != null) {
            if (userId <= 0 || store.member(userId, ch.communityId) == null) throw RpcError("NOT_FOUND", "Member not found")
            val byUser = store.channelAdmin().userOverrides.getOrPut(ch.id) { mutableMapOf() }
            byUser[userId] = merge(byUser[userId], 0)
        } else {
            val roleId = if (call.input.optBoolean("everyone")) store.everyoneRole(ch.communityId).id else call.int("roleId")
            if (store.roles[roleId]?.communityId != ch.communityId) throw RpcError("NOT_FOUND", "Role not found")
            val index = ch.overrides.indexOfFirst { it.roleId == roleId }
            val next = merge(ch.overrides.getOrNull(index), roleId)
            if (index >= 0) ch.overrides[index] = next else ch.overrides += next
        }
        store.channelAdmin().synced -= ch.id
        json("channelId" to ch.id, "permissionsSynced" to false)
    }

    mutation("channels.syncPermissions") { call ->
        val store = call.store
        val ch = store.managedChannel(call)
        if (call.optInt("expectedCategoryId") != (ch.categoryId ?: 0)) throw RpcError("CONFLICT", "The channel changed category")
        val categoryId = ch.categoryId ?: throw RpcError("BAD_REQUEST", "The channel has no category")
        if (call.input.optBoolean("synced")) store.applyTemplate(ch, store.channelAdmin().templates[categoryId] ?: JSONObject())
        else store.channelAdmin().synced -= ch.id
        json("channelId" to ch.id, "permissionsSynced" to (ch.id in store.channelAdmin().synced))
    }

    query("categories.getPermissions") { call ->
        val store = call.store
        val category = store.managedCategory(call)
        val state = store.channelAdmin()
        json(
            "categoryId" to category.id,
            "template" to (state.templates[category.id] ?: json("private" to false, "everyone" to emptyList<Any>(), "targets" to emptyList<Any>())),
            "roles" to store.roles.values.filter { it.communityId == category.communityId && !it.isDefault }.sortedBy { it.position }.map { json("id" to it.id, "name" to it.name) },
            "memberIds" to store.members.filter { it.communityId == category.communityId }.map { it.userId },
            "legacyRolesMigrated" to true,
            "channels" to store.categoryOrder(category.communityId, category.id).map { store.channel(it) }
                .map { json("id" to it.id, "name" to it.name, "synced" to (it.id in state.synced)) },
        )
    }

    mutation("categories.updatePermissions") { call ->
        val store = call.store
        val category = store.managedCategory(call)
        val targets = call.input.optJSONArray("targets").objects()
        targets.forEach { t ->
            val known = when (t.optString("kind")) {
                "user" -> store.member(t.optInt("id"), category.communityId) != null
                "community", "role" -> store.roles[t.optInt("id")]?.communityId == category.communityId
                else -> false
            }
            if (!known) throw RpcError("NOT_FOUND", "Permission target not found")
        }
        val template = json("private" to call.input.optBoolean("private"), "everyone" to (call.input.optJSONArray("everyone") ?: JSONArray()), "targets" to targets)
        store.channelAdmin().templates[category.id] = template
        val synced = store.channels.values.filter { it.categoryId == category.id && it.id in store.channelAdmin().synced }
        synced.forEach { store.applyTemplate(it, template) }
        json("categoryId" to category.id, "template" to template, "syncedChannelIds" to synced.map { it.id })
    }
}
