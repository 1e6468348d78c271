// Stand-in for the chat server: read state for the home navigation - channels.markRead (one
// channel or conversation the caller can see) and communities.markRead (every channel of a
// community the caller belongs to, or of one of its categories). Both move the caller's read
// mark to the channel's newest message; the channel list's unread counts follow.
package chat.inorivoice.stub

fun Routes.installNavigation() {
    mutation("channels.markRead") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!store.canView(call.userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        json("channelId" to channel.id, "lastReadId" to markRead(store, call.userId, channel.id))
    }

    mutation("communities.markRead") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        if (store.communities[communityId] == null || store.member(call.userId, communityId) == null) throw RpcError("NOT_FOUND", "Community not found")
        val categoryId = call.optInt("categoryId")?.takeIf { it > 0 }
        if (categoryId != null && store.categories[categoryId]?.communityId != communityId) throw RpcError("NOT_FOUND", "Category not found")
        val channels = store.visibleChannels(call.userId).filter { it.communityId == communityId && (categoryId == null || it.categoryId == categoryId) }
        channels.forEach { markRead(store, call.userId, it.id) }
        json("communityId" to communityId, "channelIds" to channels.map { it.id })
    }
}

private fun markRead(store: Store, userId: Int, channelId: Int): Int {
    val last = store.messages.values.filter { it.channelId == channelId }.maxOfOrNull { it.id } ?: 0
    if (last > (store.lastRead[userId to channelId] ?: 0)) store.lastRead[userId to channelId] = last
    return store.lastRead[userId to channelId] ?: 0
}
