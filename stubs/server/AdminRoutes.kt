// Stand-in for the chat server: the paths of the community administration area - create, discover,
// join (invite code or discovery token), joinPublic, leave and update; rules, acceptance
// and timeouts (communities.policy/updateRules/acceptRules/timeout); roles (communities.roles.list,
// communities.roles.reorder, community.role.save/assign); moderation (communities.kick/ban/unban/
// getBans) within role rank; ownership transfer; the audit log; invites (invites.getAll/add/delete/
// setPaused). Bans, rules, timeouts, audit entries, role extras and invite details live in area state.
package chat.inorivoice.stub

import org.json.JSONArray
import org.json.JSONObject

private val CHANNEL_LEVEL = setOf("VIEW_CHANNEL", "SEND_MESSAGES", "JOIN_VOICE_CHANNELS", "SPEAK", "WEBCAM", "SHARE_SCREEN", "CREATE_POLLS", "MANAGE_MESSAGES", "PIN_MESSAGES", "MENTION_EVERYONE", "MANAGE_THREADS", "CREATE_PRIVATE_THREADS")

private fun Store.bans() = area("bans") { mutableMapOf<Int, MutableMap<Int, String>>() }
private fun Store.rules() = area("rules") { mutableMapOf<Int, Pair<String, Int>>() }
private fun Store.accepted() = area("rulesAccepted") { mutableMapOf<Pair<Int, Int>, Int>() }
internal fun Store.timeouts() = area("timeouts") { mutableMapOf<Pair<Int, Int>, Long>() }
private fun Store.audit() = area("audit") { mutableListOf<JSONObject>() }
private fun Store.roleExtras() = area("roleExtras") { mutableMapOf<Int, JSONObject>() }
/** Invite code -> {id, expiresAt, targetChannelId}; ids are given on first sight. */
private fun Store.inviteMeta() = area("inviteMeta") { mutableMapOf<String, JSONObject>() }

private fun Store.meta(invite: Invite): JSONObject = inviteMeta().getOrPut(invite.code) { json("id" to (inviteMeta().values.maxOfOrNull { it.getInt("id") } ?: 0) + 1) }

private fun Store.inviteJson(invite: Invite): JSONObject {
    val meta = meta(invite)
    return json("id" to meta.getInt("id"), "code" to invite.code, "uses" to invite.uses, "maxUses" to invite.maxUses, "temporary" to invite.temporary,
        "expiresAt" to meta.opt("expiresAt").takeIf { it is Number }, "targetChannelId" to meta.opt("targetChannelId").takeIf { it is Number }, "createdBy" to invite.createdBy)
}

private fun Call.community(): Community = store.communities[int("communityId")]?.takeIf { store.member(userId, it.id) != null } ?: throw RpcError("NOT_FOUND", "Community not found")

/** The highest role position of the user; the owner ranks above every role. */
private fun Store.rank(userId: Int, communityId: Int): Int {
    val top = member(userId, communityId)?.roles?.mapNotNull { roles[it]?.position }?.maxOrNull() ?: 0
    return if (communities[communityId]?.ownerId == userId) (roles.values.filter { it.communityId == communityId }.maxOfOrNull { it.position } ?: 0) + 1 else top
}

private fun Call.requireAbove(communityId: Int, target: Int) {
    if (target == userId || store.communities[communityId]?.ownerId == target || store.rank(target, communityId) >= store.rank(userId, communityId))
        throw RpcError("FORBIDDEN", "Target ranks at or above you")
}

private fun Call.log(communityId: Int, action: String, channelId: Int? = null) {
    store.audit() += json("id" to store.audit().size + 1, "communityId" to communityId, "action" to action, "actorName" to me.name,
        "createdAt" to System.currentTimeMillis(), "channelId" to channelId)
}

/** Shared by every way in: banned users stay out; the new member gets the default roles. */
private fun Call.enter(communityId: Int, temporary: Boolean): JSONObject {
    if (store.bans()[communityId]?.containsKey(userId) == true) throw RpcError("FORBIDDEN", "You are banned from this server")
    store.join(userId, communityId, temporary)
    return json("communityId" to communityId)
}

private fun Store.roleJson(role: Role): JSONObject = role.toJson().apply {
    val extras = roleExtras()[role.id] ?: JSONObject()
    put("hoist", extras.optBoolean("hoist")); put("mentionable", extras.optBoolean("mentionable"))
    put("channelPermissions", extras.optJSONArray("channelPermissions") ?: JSONArray())
}

fun Routes.installAdmin() {
    mutation("communities.create") { call ->
        val store = call.store
        val id = store.nextId(store.communities.keys)
        val community = Community(id, call.str("name").trim(), call.userId, "", null, null)
        store.communities[id] = community
        val everyone = Role(store.nextId(store.roles.keys), id, "@everyone", "#99aab5", 0,
            mutableSetOf("VIEW_CHANNEL", "SEND_MESSAGES", "CREATE_POLLS", "JOIN_VOICE_CHANNELS", "SPEAK", "WEBCAM", "SHARE_SCREEN"), true)
        store.roles[everyone.id] = everyone
        val category = Category(store.nextId(store.categories.keys), id, "Text channels", 0)
        store.categories[category.id] = category
        store.channels[store.nextChannelId()] = Channel(store.nextChannelId(), id, category.id, "general", "TEXT", "", 0)
        store.join(call.userId, id, false)
        community.toJson()
    }

    query("communities.discover") { call ->
        val store = call.store
        val text = call.optStr("query").orEmpty().trim()
        val found = store.communities.values.filter { text.isEmpty() || it.name.contains(text, true) || it.description.contains(text, true) }
        json("items" to found.take(call.optInt("limit") ?: 20).map { c ->
            json("id" to c.id, "name" to c.name, "description" to c.description, "memberCount" to store.members.count { it.communityId == c.id },
                "publicChannelCount" to store.channels.values.count { it.communityId == c.id && "VIEW_CHANNEL" in (store.roles.values.filter { r -> r.communityId == c.id && r.isDefault }.flatMap { r -> r.permissions }) },
                "joinRequestPermission" to "open", "isDiscoverable" to true, "discoveryToken" to "community-${c.id}", "isMember" to (store.member(call.userId, c.id) != null))
        })
    }

    mutation("communities.join") { call ->
        val store = call.store
        call.optStr("discoveryToken")?.let { token ->
            val id = token.removePrefix("community-").toIntOrNull()?.takeIf { store.communities.containsKey(it) } ?: throw RpcError("NOT_FOUND", "Server not found")
            return@mutation call.enter(id, false)
        }
        val invite = store.invites.values.firstOrNull { it.code.equals(call.str("code").trim(), true) && store.communities.containsKey(it.communityId) }
            ?: throw RpcError("NOT_FOUND", "Invalid or expired invite")
        val expires = store.meta(invite).optLong("expiresAt")
        if (store.communities.getValue(invite.communityId).invitesPaused || (expires > 0 && expires <= System.currentTimeMillis()) ||
            (invite.maxUses > 0 && invite.uses >= invite.maxUses)) throw RpcError("NOT_FOUND", "Invalid or expired invite")
        if (store.member(call.userId, invite.communityId) == null) { call.enter(invite.communityId, invite.temporary); invite.uses++ }
        json("communityId" to invite.communityId, "targetChannelId" to store.meta(invite).opt("targetChannelId"))
    }

    mutation("communities.joinPublic") { call ->
        val id = call.int("communityId").takeIf { call.store.communities.containsKey(it) } ?: throw RpcError("NOT_FOUND", "Server not found")
        call.enter(id, false)
    }

    mutation("communities.leave") { call ->
        val community = call.community()
        if (community.ownerId == call.userId) throw RpcError("FORBIDDEN", "Transfer ownership before leaving")
        call.store.members.removeIf { it.userId == call.userId && it.communityId == community.id }
        call.store.voice.removeIf { it.userId == call.userId && call.store.channels[it.channelId]?.communityId == community.id }
        json("communityId" to community.id)
    }

    mutation("communities.update") { call ->
        val community = call.community()
        call.store.requireCommunity(call.userId, community.id, "MANAGE_SETTINGS")
        call.optStr("name")?.let { community.name = it.trim().ifEmpty { throw RpcError("BAD_REQUEST", "name must not be blank") } }
        call.optStr("description")?.let { community.description = it }
        call.log(community.id, "updated")
        community.toJson()
    }

    query("communities.policy") { call ->
        val store = call.store
        val community = call.community()
        val (rules, revision) = store.rules()[community.id] ?: ("" to 0)
        json("rules" to rules, "rulesRevision" to revision, "acceptedRulesRevision" to (store.accepted()[community.id to call.userId] ?: 0),
            "timeoutUntil" to store.timeouts()[community.id to call.userId]?.takeIf { it > System.currentTimeMillis() },
            "permissions" to store.visibleChannels(call.userId).filter { it.communityId == community.id }.associate { ch ->
                val granted = store.channelPermissions(call.userId, ch)
                ch.id.toString() to json("permissions" to CHANNEL_LEVEL.associateWith { it in granted })
            })
    }

    mutation("communities.updateRules") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_SETTINGS")
        val revision = store.rules()[community.id]?.second ?: 0
        if (call.optInt("expectedRevision")?.let { it != revision } == true) throw RpcError("CONFLICT", "The rules changed meanwhile")
        val text = call.optStr("rules").orEmpty()
        if (text.length > 4000) throw RpcError("BAD_REQUEST", "Rules are too long")
        store.rules()[community.id] = text to revision + 1
        call.log(community.id, "rules.update")
        json("rulesRevision" to revision + 1)
    }

    mutation("communities.acceptRules") { call ->
        val community = call.community()
        val revision = call.store.rules()[community.id]?.second ?: 0
        if (call.int("revision") != revision) throw RpcError("CONFLICT", "The rules changed meanwhile")
        call.store.accepted()[community.id to call.userId] = revision
        json("acceptedRulesRevision" to revision)
    }

    mutation("communities.timeout") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_USERS")
        val target = call.int("userId")
        if (store.member(target, community.id) == null) throw RpcError("NOT_FOUND", "Member not found")
        call.requireAbove(community.id, target)
        val until = if (call.input.isNull("until")) null else call.input.optLong("until")
        if (until == null) store.timeouts().remove(community.id to target) else store.timeouts()[community.id to target] = until
        call.log(community.id, "member.timeout")
        json("userId" to target, "timeoutUntil" to until)
    }

    query("communities.roles.list") { call ->
        val store = call.store
        val community = call.community()
        val own = store.communityPermissions(call.userId, community.id)
        json(
            "roles" to store.roles.values.filter { it.communityId == community.id }.sortedByDescending { it.position }.map { store.roleJson(it) },
            "assignments" to store.members.filter { it.communityId == community.id }.flatMap { m -> m.roles.map { json("userId" to m.userId, "roleId" to it) } },
            "ownPosition" to store.rank(call.userId, community.id), "ownPermissions" to own.toList(),
            "ownChannelPermissions" to own.filter { it in CHANNEL_LEVEL }, "supportedPermissions" to ALL_PERMISSIONS.filter { it !in CHANNEL_LEVEL },
            "supportedChannelPermissions" to CHANNEL_LEVEL.toList(), "canManage" to ("MANAGE_ROLES" in own),
        )
    }

    mutation("communities.roles.reorder") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_ROLES")
        val own = store.rank(call.userId, community.id)
        val movable = store.roles.values.filter { it.communityId == community.id && it.position < own }
        val order = call.input.optJSONArray("roleIds").ints()
        if (order.toSet() != movable.map { it.id }.toSet() || order.size != movable.size) throw RpcError("CONFLICT", "Roles changed meanwhile")
        call.input.optJSONArray("expected").objects().forEach { e ->
            if (store.roles[e.getInt("id")]?.position != e.getInt("position")) throw RpcError("CONFLICT", "Roles changed meanwhile")
        }
        order.forEachIndexed { index, id -> store.roles.getValue(id).position = order.size - index }
        call.log(community.id, "roles-reordered")
        json("roleIds" to order)
    }

    mutation("community.role.save") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_ROLES")
        val own = store.rank(call.userId, community.id)
        val granted = store.communityPermissions(call.userId, community.id)
        val position = call.optInt("position")
        if (position != null && (position < 1 || position >= own)) throw RpcError("FORBIDDEN", "Position must be below your own role")
        val wanted = call.input.optJSONArray("permissions")?.strings()
        if (wanted != null && !granted.containsAll(wanted)) throw RpcError("FORBIDDEN", "You cannot grant permissions you do not hold")
        val role = call.optInt("roleId")?.let { id ->
            store.roles[id]?.takeIf { it.communityId == community.id } ?: throw RpcError("NOT_FOUND", "Role not found")
        }?.also { if (it.position >= own) throw RpcError("FORBIDDEN", "Role ranks at or above you") }
            ?: Role(store.nextId(store.roles.keys), community.id, call.str("name"), "#99aab5", position ?: 1, mutableSetOf(), false).also { store.roles[it.id] = it }
        call.optStr("name")?.let { role.name = it.trim().ifEmpty { throw RpcError("BAD_REQUEST", "name must not be blank") } }
        call.optStr("color")?.takeIf { it.isNotEmpty() }?.let { role.color = it }
        position?.let { role.position = it }
        wanted?.let { role.permissions.clear(); role.permissions += it }
        val extras = store.roleExtras().getOrPut(role.id) { JSONObject() }
        listOf("hoist", "mentionable").forEach { key -> if (call.input.has(key)) extras.put(key, call.input.optBoolean(key)) }
        call.input.optJSONArray("channelPermissions")?.let { extras.put("channelPermissions", it) }
        call.log(community.id, if (call.optInt("roleId") == null) "role-created" else "role-updated")
        store.roleJson(role)
    }

    mutation("community.role.assign") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_ROLES")
        val role = store.roles[call.int("roleId")]?.takeIf { it.communityId == community.id } ?: throw RpcError("NOT_FOUND", "Role not found")
        if (role.position >= store.rank(call.userId, community.id)) throw RpcError("FORBIDDEN", "Role ranks at or above you")
        val member = store.member(call.int("userId"), community.id) ?: throw RpcError("NOT_FOUND", "Member not found")
        if (call.input.optBoolean("assigned")) { if (role.id !in member.roles) member.roles += role.id } else member.roles.remove(role.id)
        call.log(community.id, "role-assigned")
        json("userId" to member.userId, "roles" to member.roles)
    }

    for (action in listOf("kick", "ban")) mutation("communities.$action") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_USERS")
        val target = call.int("userId")
        if (store.member(target, community.id) == null && action == "kick") throw RpcError("NOT_FOUND", "Member not found")
        call.requireAbove(community.id, target)
        store.members.removeIf { it.userId == target && it.communityId == community.id }
        store.voice.removeIf { it.userId == target && store.channels[it.channelId]?.communityId == community.id }
        if (action == "ban") store.bans().getOrPut(community.id) { linkedMapOf() }[target] = call.optStr("reason").orEmpty().take(500)
        call.log(community.id, "member.$action")
        json("userId" to target)
    }

    query("communities.getBans") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_USERS")
        val all = store.bans()[community.id].orEmpty().entries.toList()
        val from = call.input.optJSONObject("cursor")?.optInt("offset") ?: 0
        val limit = call.optInt("limit") ?: 50
        val page = all.drop(from).take(limit)
        json("bans" to page.map { (id, reason) -> json("userId" to id, "name" to store.users[id]?.name, "reason" to reason) },
            "nextCursor" to (if (from + limit < all.size) json("offset" to from + limit) else null))
    }

    mutation("communities.unban") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_USERS")
        store.bans()[community.id]?.remove(call.int("userId")) ?: throw RpcError("NOT_FOUND", "Ban not found")
        call.log(community.id, "member.unban")
        json("userId" to call.int("userId"))
    }

    mutation("communities.transferOwnership") { call ->
        val community = call.community()
        if (community.ownerId != call.userId) throw RpcError("FORBIDDEN", "Only the owner can transfer ownership")
        if (call.optInt("expectedOwnerId")?.let { it != community.ownerId } == true) throw RpcError("CONFLICT", "Ownership changed meanwhile")
        val target = call.int("userId")
        if (target == call.userId || call.store.member(target, community.id) == null) throw RpcError("NOT_FOUND", "Member not found")
        community.ownerId = target
        call.log(community.id, "ownership-transferred")
        community.toJson()
    }

    query("communities.getAudit") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_USERS")
        val all = store.audit().filter { it.getInt("communityId") == community.id }.reversed()
        val from = call.input.optJSONObject("cursor")?.optInt("offset") ?: 0
        val limit = call.optInt("limit") ?: 50
        json("entries" to all.drop(from).take(limit), "nextCursor" to (if (from + limit < all.size) json("offset" to from + limit) else null))
    }

    query("invites.getAll") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_INVITES")
        JSONArray(store.invites.values.filter { it.communityId == community.id }.map { store.inviteJson(it) })
    }

    mutation("invites.add") { call ->
        val store = call.store
        val community = call.community()
        store.requireCommunity(call.userId, community.id, "MANAGE_INVITES")
        val target = call.optInt("targetChannelId")?.takeIf { it > 0 }
        if (target != null && store.channels[target]?.let { it.communityId == community.id && it.type == "VOICE" } != true) throw RpcError("NOT_FOUND", "Voice channel not found")
        var code: String
        do { code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") } while (store.invites.containsKey(code))
        val invite = Invite(code, community.id, call.input.optBoolean("temporary"), (call.optInt("maxUses") ?: 0).coerceAtLeast(0), 0, call.userId)
        store.invites[code] = invite
        store.meta(invite).put("expiresAt", if (call.input.isNull("expiresAt")) JSONObject.NULL else call.input.optLong("expiresAt")).put("targetChannelId", target ?: JSONObject.NULL)
        store.inviteJson(invite)
    }

    mutation("invites.delete") { call ->
        val store = call.store
        val id = call.int("inviteId")
        val invite = store.invites.values.firstOrNull { store.meta(it).getInt("id") == id } ?: throw RpcError("NOT_FOUND", "Invite not found")
        store.requireCommunity(call.userId, invite.communityId, "MANAGE_INVITES")
        store.invites.remove(invite.code)
        json("inviteId" to id)
    }

    mutation("invites.setPaused") { call ->
        val community = call.community()
        call.store.requireCommunity(call.userId, community.id, "MANAGE_INVITES")
        community.invitesPaused = call.input.optBoolean("paused")
        json("paused" to community.invitesPaused)
    }
}
