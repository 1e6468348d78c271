// Stand-in for the chat server: communities and their structure - communities.list (communities,
// categories, channels with the caller's conversations flagged isDm, members, roles and voice states the caller may see) and
// channels.add/update/delete, categories.add/update/delete (permission-checked writes; deleting a
// category deletes its channels).
package chat.inorivoice.stub

private val CHANNEL_TYPES = setOf("TEXT", "VOICE", "FORUM")

fun Routes.installCommunities() {
    query("communities.list") { call ->
        val store = call.store
        val mine = store.communitiesOf(call.userId).map { it.id }.toSet()
        val channels = store.visibleChannels(call.userId).filter { it.communityId in mine || it.isConversation }.sortedWith(compareBy({ it.position }, { it.id }))
        val voiceIds = channels.filter { it.type == "VOICE" }.map { it.id }.toSet()
        json(
            "communities" to store.communities.values.filter { it.id in mine }.map { it.toJson() },
            "categories" to store.categories.values.filter { it.communityId in mine }.sortedWith(compareBy({ it.position }, { it.id })).map { it.toJson() },
            "channels" to channels.map { store.channelJson(it, call.userId) },
            "members" to store.members.filter { it.communityId in mine }.map { it.toJson() },
            "roles" to store.roles.values.filter { it.communityId in mine }.sortedBy { it.position }.map { it.toJson() },
            // What the caller may do in each channel, as in the bootstrap; a voice link's preview reads it.
            "channelPermissions" to channels.associate { ch ->
                val granted = store.channelPermissions(call.userId, ch)
                ch.id.toString() to json("permissions" to (ALL_PERMISSIONS.associateWith { it in granted } + ("JOIN" to ("JOIN_VOICE_CHANNELS" in granted))))
            },
            "voice" to store.voice.filter { it.channelId in voiceIds }.groupBy { it.channelId }.entries.associate { (channelId, states) ->
                channelId.toString() to json("users" to states.associate { it.userId.toString() to it.toJson() })
            },
        )
    }

    mutation("channels.add") { call ->
        val store = call.store
        val categoryId = call.optInt("categoryId")?.takeIf { it > 0 }
        val communityId = categoryId?.let { store.categories[it]?.communityId ?: throw RpcError("NOT_FOUND", "Category not found") }
            ?: call.optInt("communityId") ?: throw RpcError("BAD_REQUEST", "communityId or categoryId is required")
        store.requireCommunity(call.userId, communityId, "MANAGE_CHANNELS")
        val type = (call.optStr("type") ?: "TEXT").uppercase()
        if (type !in CHANNEL_TYPES) throw RpcError("BAD_REQUEST", "Unknown channel type $type")
        val position = (store.channels.values.filter { it.communityId == communityId }.maxOfOrNull { it.position } ?: -1) + 1
        val channel = Channel(store.nextChannelId(), communityId, categoryId, call.str("name").trim(), type, call.optStr("topic").orEmpty(), position)
        store.channels[channel.id] = channel
        store.channelJson(channel, call.userId)
    }

    mutation("channels.update") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId")).takeIf { !it.isConversation } ?: throw RpcError("NOT_FOUND", "Channel not found")
        store.requireCommunity(call.userId, channel.communityId, "MANAGE_CHANNELS")
        call.optStr("name")?.let { channel.name = it.trim().ifEmpty { throw RpcError("BAD_REQUEST", "name must not be blank") } }
        call.optStr("topic")?.let { channel.topic = it }
        call.optInt("position")?.let { channel.position = it }
        call.optInt("categoryId")?.let { id ->
            if (id > 0 && store.categories[id]?.communityId != channel.communityId) throw RpcError("NOT_FOUND", "Category not found")
            channel.categoryId = id.takeIf { it > 0 }
        }
        call.optInt("slowModeSeconds")?.let { if (it !in 0..21600) throw RpcError("BAD_REQUEST", "slowModeSeconds must be 0 to 21600"); channel.slowModeSeconds = it }
        // private, forumTags and forumRequireTag are kept with the channel management area's settings.
        val settings = store.channelAdmin().settings.getOrPut(channel.id) { org.json.JSONObject() }
        if (call.input.has("private")) settings.put("private", call.input.optBoolean("private"))
        if (channel.type == "FORUM") {
            call.input.optJSONArray("forumTags")?.let { tags ->
                if (tags.objects().any { it.optString("name").isBlank() }) throw RpcError("BAD_REQUEST", "Forum tags need a name")
                settings.put("forumTags", tags)
            }
            if (call.input.has("forumRequireTag")) settings.put("forumRequireTag", call.input.optBoolean("forumRequireTag"))
        }
        store.channelJson(channel, call.userId)
    }

    mutation("channels.delete") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId")).takeIf { !it.isConversation } ?: throw RpcError("NOT_FOUND", "Channel not found")
        store.requireCommunity(call.userId, channel.communityId, "MANAGE_CHANNELS")
        store.channels.remove(channel.id)
        store.messages.values.removeIf { it.channelId == channel.id }
        store.voice.removeIf { it.channelId == channel.id }
        json("channelId" to channel.id)
    }

    mutation("categories.add") { call ->
        val store = call.store
        val communityId = call.int("communityId")
        store.requireCommunity(call.userId, communityId, "MANAGE_CATEGORIES")
        val position = (store.categories.values.filter { it.communityId == communityId }.maxOfOrNull { it.position } ?: -1) + 1
        val category = Category(store.nextId(store.categories.keys), communityId, call.str("name").trim(), position)
        store.categories[category.id] = category
        category.toJson()
    }

    mutation("categories.update") { call ->
        val store = call.store
        val category = store.categories[call.int("categoryId")] ?: throw RpcError("NOT_FOUND", "Category not found")
        store.requireCommunity(call.userId, category.communityId, "MANAGE_CATEGORIES")
        call.optStr("name")?.let { category.name = it.trim().ifEmpty { throw RpcError("BAD_REQUEST", "name must not be blank") } }
        call.optInt("position")?.let { category.position = it }
        category.toJson()
    }

    mutation("categories.delete") { call ->
        val store = call.store
        val category = store.categories[call.int("categoryId")] ?: throw RpcError("NOT_FOUND", "Category not found")
        store.requireCommunity(call.userId, category.communityId, "MANAGE_CATEGORIES")
        store.categories.remove(category.id)
        // The category's channels go with it, with their messages and voice states.
        val deleted = store.channels.values.filter { it.categoryId == category.id }
        deleted.forEach { ch -> store.channels.remove(ch.id); store.messages.values.removeIf { it.channelId == ch.id }; store.voice.removeIf { it.channelId == ch.id } }
        json("categoryId" to category.id, "deletedChannelIds" to deleted.map { it.id }, "deletedVoiceChannelIds" to deleted.filter { it.type == "VOICE" }.map { it.id })
    }
}
