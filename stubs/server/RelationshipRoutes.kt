// Stand-in for the chat server: friends and direct conversations - relationships.list (known
// users, relations as seen by the caller, conversations not closed by the caller) and
// relationships.request (friend request by username, userId or a friend invite code; accepting an
// incoming request makes both friends).
package chat.inorivoice.stub

fun Routes.installRelationships() {
    query("relationships.list") { call ->
        val store = call.store
        json(
            // The caller's own entry carries the ids of the roles they hold.
            "users" to store.knownUsers(call.userId).map { u -> u.toJson().apply { if (u.id == call.userId) put("roleIds", toJson(store.members.filter { it.userId == u.id }.flatMap { it.roles }.distinct())) } },
            "relations" to store.relations.filterKeys { it.first == call.userId }.mapKeys { it.key.second.toString() },
            "conversations" to store.channels.values.filter { it.isConversation && call.userId in it.memberIds && !store.archived(call.userId, it.id) }
                .sortedByDescending { store.lastMessageId(it.id) ?: 0 }.map { store.conversationJson(it, call.userId).also { c -> store.groupFields(it, c) } },
        )
    }

    mutation("relationships.request") { call ->
        val store = call.store
        val target = call.optStr("friendInvite")?.takeIf { it.isNotBlank() }
            ?.let { store.user(store.friendInvites[it.trim()] ?: throw RpcError("BAD_REQUEST", "This friend invitation is invalid or cannot be accepted")) }
            ?: call.optStr("username")?.takeIf { it.isNotBlank() }?.let { store.userByName(it) ?: throw RpcError("NOT_FOUND", "User not found") }
            ?: store.user(call.int("userId"))
        val me = call.userId
        if (target.id == me) throw RpcError("BAD_REQUEST", "You cannot add yourself")
        when (store.relations[me to target.id]) {
            "friend" -> throw RpcError("CONFLICT", "Already friends")
            "outgoing" -> throw RpcError("CONFLICT", "Friend request already sent")
            "blocked" -> throw RpcError("FORBIDDEN", "You blocked this user")
            "incoming" -> store.setRelation(me, target.id, "friend")
            else -> {
                if (store.relations[target.id to me] == "blocked") throw RpcError("FORBIDDEN", "Cannot send a friend request to this user")
                store.setRelation(me, target.id, "outgoing")
            }
        }
        json("userId" to target.id, "relation" to store.relations[me to target.id])
    }
}
