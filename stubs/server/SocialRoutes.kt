// Stand-in for the chat server: the paths of the social (friends, conversations, profiles) area -
// relationship changes (accept, decline, cancel, remove, block, unblock), direct conversations
// (dms.open, dms.archive), group conversations (create, state, rename, add and remove members, leave;
// each change names the revision it was made against), friend invite links, presence, custom status,
// profile fields, avatar and banner, password change, temporary uploads and the login history.
package chat.inorivoice.stub

import java.util.UUID
import org.json.JSONObject

/** A group conversation's owner and the revision its changes must name. */
class GroupMeta(var ownerId: Int, var revision: Int = 1)

private fun Store.groups() = area("groups") { mutableMapOf<Int, GroupMeta>() }
/** (user, conversation) -> the last message id when the user closed it; a newer message reopens it. */
private fun Store.closed() = area("closedConversations") { mutableMapOf<Pair<Int, Int>, Int>() }
internal fun Store.logins() = area("logins") { seed.optJSONArray("loginHistory").objects().toMutableList() }

fun Store.archived(userId: Int, channelId: Int): Boolean =
    closed()[userId to channelId]?.let { it >= (lastMessageId(channelId) ?: 0) } == true

fun Store.groupFields(ch: Channel, json: JSONObject) {
    if (ch.kind == "group") groups()[ch.id]?.let { json.put("ownerId", it.ownerId).put("revision", it.revision) }
}

fun Store.recordLogin(userId: Int, address: String) {
    val rows = logins()
    rows += json("id" to nextId(rows.map { it.getInt("id") }), "userId" to userId, "createdAt" to System.currentTimeMillis(),
        "ip" to address, "country" to "", "region" to "", "city" to "")
}

private fun Call.relation(userId: Int) = store.relations[this.userId to userId]

private fun Call.group(): Pair<Channel, GroupMeta> {
    val ch = store.channels[int("channelId")]?.takeIf { it.kind == "group" && userId in it.memberIds } ?: throw RpcError("NOT_FOUND", "Group not found")
    return ch to store.groups().getOrPut(ch.id) { GroupMeta(ch.memberIds.first()) }
}

/** A group change must name the current revision; the change then bumps it. */
private fun Call.groupChange(change: (Channel, GroupMeta) -> Unit): JSONObject {
    val (ch, meta) = group()
    if (int("revision") != meta.revision) throw RpcError("CONFLICT", "The group changed meanwhile")
    change(ch, meta)
    meta.revision++
    return json("channelId" to ch.id, "revision" to meta.revision)
}

private fun Call.requireFriends(ids: List<Int>) {
    if (ids.any { relation(it) != "friend" }) throw RpcError("FORBIDDEN", "Only friends can be added to a group")
}

private fun Call.profileImage(field: String): JSONObject {
    val name = optStr("fileId")?.takeIf { it.isNotBlank() }
    if (name == null) me.profile.remove(field)
    else {
        val file = store.files[name]?.takeIf { it.ownerId == userId } ?: throw RpcError("NOT_FOUND", "File not found")
        file.private = false
        me.profile.put(field, store.fileJson(file))
    }
    return me.toJson()
}

fun Routes.installSocial() {
    for (route in listOf("accept", "decline", "cancel", "remove", "block", "unblock")) mutation("relationships.$route") { call ->
        val store = call.store
        val other = store.user(call.int("userId")).id
        val me = call.userId
        val mine = call.relation(other)
        when (route) {
            "accept" -> if (mine == "incoming") store.setRelation(me, other, "friend") else throw RpcError("BAD_REQUEST", "No request from this user")
            "block" -> {
                if (other == me) throw RpcError("BAD_REQUEST", "You cannot block yourself")
                store.relations[me to other] = "blocked"
                if (store.relations[other to me] != "blocked") store.relations.remove(other to me)
            }
            else -> {
                val expected = mapOf("decline" to "incoming", "cancel" to "outgoing", "remove" to "friend", "unblock" to "blocked").getValue(route)
                if (mine != expected) throw RpcError("BAD_REQUEST", "Nothing to $route")
                store.relations.remove(me to other)
                if (route != "unblock" && store.relations[other to me] != "blocked") store.relations.remove(other to me)
            }
        }
        json("userId" to other, "relation" to store.relations[me to other])
    }

    mutation("dms.open") { call ->
        val store = call.store
        val other = store.user(call.int("userId")).id
        if (other == call.userId) throw RpcError("BAD_REQUEST", "You cannot message yourself")
        if (call.relation(other) == "blocked" || store.relations[other to call.userId] == "blocked") throw RpcError("FORBIDDEN", "You cannot message this user")
        if (store.knownUsers(call.userId).none { it.id == other }) throw RpcError("NOT_FOUND", "User not found")
        val ch = store.channels.values.firstOrNull { it.kind == "direct" && it.memberIds.toSet() == setOf(call.userId, other) }
            ?: Channel(store.nextChannelId(), 0, null, "", "TEXT", "", 0, kind = "direct", memberIds = mutableListOf(call.userId, other)).also { store.channels[it.id] = it }
        store.closed().remove(call.userId to ch.id)
        json("channelId" to ch.id)
    }

    mutation("dms.archive") { call ->
        val ch = call.store.channels[call.int("channelId")]?.takeIf { it.isConversation && call.userId in it.memberIds } ?: throw RpcError("NOT_FOUND", "Conversation not found")
        call.store.closed()[call.userId to ch.id] = call.store.lastMessageId(ch.id) ?: 0
        json("channelId" to ch.id)
    }

    mutation("dms.createGroup") { call ->
        val store = call.store
        val ids = call.input.optJSONArray("userIds").ints().distinct().filter { it != call.userId }
        if (ids.isEmpty()) throw RpcError("BAD_REQUEST", "Choose at least one friend")
        call.requireFriends(ids)
        val ch = Channel(store.nextChannelId(), 0, null, call.optStr("name").orEmpty().trim().take(100), "TEXT", "", 0, kind = "group",
            memberIds = (listOf(call.userId) + ids).toMutableList())
        store.channels[ch.id] = ch
        store.groups()[ch.id] = GroupMeta(call.userId)
        json("channelId" to ch.id)
    }

    query("dms.groupState") { call ->
        val (ch, meta) = call.group()
        json("channelId" to ch.id, "name" to ch.name, "ownerId" to meta.ownerId, "memberIds" to ch.memberIds, "revision" to meta.revision)
    }

    mutation("dms.renameGroup") { call ->
        val name = call.str("name").trim().take(100)
        call.groupChange { ch, _ -> ch.name = name }
    }

    mutation("dms.addGroupMembers") { call ->
        val ids = call.input.optJSONArray("userIds").ints().distinct()
        call.requireFriends(ids)
        call.groupChange { ch, _ -> ids.filter { it !in ch.memberIds }.forEach { ch.memberIds += it } }
    }

    mutation("dms.removeGroupMember") { call ->
        val target = call.int("userId")
        call.groupChange { ch, meta ->
            if (meta.ownerId != call.userId) throw RpcError("FORBIDDEN", "Only the owner can remove members")
            if (target == call.userId || target !in ch.memberIds) throw RpcError("BAD_REQUEST", "Not a removable member")
            ch.memberIds.remove(target)
        }
    }

    mutation("dms.leaveGroup") { call ->
        call.groupChange { ch, meta ->
            ch.memberIds.remove(call.userId)
            if (ch.memberIds.isEmpty()) call.store.channels.remove(ch.id)
            else if (meta.ownerId == call.userId) meta.ownerId = ch.memberIds.first()
        }
    }

    mutation("invites.createFriend") { call ->
        val code = UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
        call.store.friendInvites[code] = call.userId
        json("code" to "${call.server.url}/?friendInvite=$code")
    }

    mutation("users.setPresence") { call ->
        val status = call.str("status")
        if (status !in setOf("online", "idle", "dnd", "offline")) throw RpcError("BAD_REQUEST", "Unknown status")
        call.me.status = status
        call.me.toJson()
    }

    mutation("users.setCustomStatus") { call ->
        val text = call.optStr("text").orEmpty().trim().take(128)
        val emoji = call.optStr("emoji").orEmpty().trim().take(32)
        if (text.isEmpty() && emoji.isEmpty()) call.me.profile.remove("customStatus")
        else call.me.profile.put("customStatus", json("text" to text, "emoji" to emoji, "expiresAt" to call.input.opt("expiresAt").takeIf { it is Number }))
        call.me.toJson()
    }

    mutation("users.updateProfile") { call ->
        val name = call.str("name").trim()
        val color = call.optStr("color").orEmpty()
        if (name.length > 24) throw RpcError("BAD_REQUEST", "Name is too long")
        if (color.isNotEmpty() && !Regex("#[0-9a-fA-F]{6}").matches(color)) throw RpcError("BAD_REQUEST", "Invalid color")
        call.me.name = name
        call.me.bio = call.optStr("bio").orEmpty().take(160)
        if (color.isEmpty()) call.me.profile.remove("profileColor") else call.me.profile.put("profileColor", color)
        call.me.toJson()
    }

    mutation("users.changePassword") { call ->
        val next = call.str("newPassword")
        if (call.optStr("currentPassword") != call.me.password) throw RpcError("BAD_REQUEST", "The current password is wrong")
        if (next != call.optStr("confirmNewPassword") || next.length !in 4..128) throw RpcError("BAD_REQUEST", "Invalid new password")
        call.me.password = next
        json("ok" to true)
    }

    mutation("users.changeAvatar") { call -> call.profileImage("avatar") }
    mutation("users.changeBanner") { call -> call.profileImage("banner") }

    mutation("files.deleteTemporary") { call ->
        val name = call.str("fileId")
        val file = call.store.files[name]?.takeIf { it.ownerId == call.userId } ?: throw RpcError("NOT_FOUND", "File not found")
        if (!file.private) throw RpcError("BAD_REQUEST", "The file is in use")
        call.store.files.remove(name)
        json("fileId" to name)
    }

    query("users.getLoginHistory") { call ->
        val target = call.int("userId")
        if (target != call.userId) throw RpcError("FORBIDDEN", "You can only see your own logins")
        val before = call.optInt("before") ?: Int.MAX_VALUE
        val mine = call.store.logins().filter { it.getInt("userId") == target && it.getInt("id") < before }.sortedByDescending { it.getInt("id") }
        val page = mine.take(20)
        json("userId" to target, "logins" to page, "next" to (if (mine.size > page.size) page.last().getInt("id") else null))
    }
}
