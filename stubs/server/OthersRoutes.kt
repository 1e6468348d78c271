// Stand-in for the chat server: bootstrap and user lookups - others.initialize (the bootstrap
// object, with the optional server access password check) and users.getInfo.
package chat.inorivoice.stub

/** Feature flags: true only where this stand-in serves the feature's paths. */
private val FEATURES = mapOf(
    "invitePreview" to true, "typedFriendInviteLogin" to true, "threads" to true, "bookmarks" to true,
    "bookmarkReminders" to true, "privateThreads" to true, "standaloneThreads" to true, "messagePolls" to true,
    "customStatus" to true, "manualIdlePresence" to true, "scheduledEvents" to true, "eventCovers" to true,
    "temporaryInvites" to true, "channelTargetInvites" to true, "notificationReadSync" to true,
    "explicitMessagePin" to true, "communityOwnershipTransfer" to true, "messageForwarding" to true,
    "categoryPermissionEditor" to true, "scopedChannelMove" to false, "scopedCategoryReorder" to false,
    "communityModeration" to true, "communityAudit" to true, "scopedChannelReorder" to true,
    "androidPlaybackSharing" to true, "privateCalls" to true,
)

fun Routes.installOthers() {
    query("others.initialize") { call ->
        val store = call.store
        val required = store.serverPassword
        if (required != null && call.optStr("password") != required) throw RpcError("FORBIDDEN", "Invalid password")
        val mine = store.communitiesOf(call.userId).map { it.id }.toSet()
        json(
            "user" to call.me.toJson().put("email", call.me.email),
            "features" to FEATURES,
            "roles" to store.roles.values.filter { it.communityId in mine }.map { it.toJson() },
            "channelPermissions" to store.visibleChannels(call.userId).associate { ch ->
                val granted = store.channelPermissions(call.userId, ch)
                ch.id.toString() to json("permissions" to (ALL_PERMISSIONS.associateWith { it in granted } + ("JOIN" to ("JOIN_VOICE_CHANNELS" in granted))))
            },
            "communities" to store.communitiesOf(call.userId).map { it.toJson() },
            "regionalReadProtocol" to 0,
            "locale" to (call.optStr("locale") ?: "en"),
        )
    }

    query("users.getInfo") { call ->
        val user = call.store.user(call.int("userId"))
        if (call.store.knownUsers(call.userId).none { it.id == user.id }) throw RpcError("NOT_FOUND", "User not found")
        val shared = call.store.communitiesOf(call.userId).filter { call.store.member(user.id, it.id) != null }
        json("user" to user.toJson(), "relation" to call.store.relations[call.userId to user.id],
            "mutualCommunityIds" to shared.map { it.id })
    }
}
