// Stand-in for the chat server: the in-memory store (users, communities, roles, categories,
// channels and conversations, members, messages, relations, invites, uploaded files, voice states,
// login tokens), its seeding from seed.json (a community's banner is a public file with a plain
// picture), permission checks and the JSON shapes sent to clients.
package chat.inorivoice.stub

import java.io.File
import java.util.UUID
import org.json.JSONObject

val ALL_PERMISSIONS = listOf(
    "ADMINISTRATOR", "VIEW_CHANNEL", "SEND_MESSAGES", "MANAGE_MESSAGES", "PIN_MESSAGES", "MENTION_EVERYONE",
    "CREATE_POLLS", "MANAGE_CHANNELS", "MANAGE_CATEGORIES", "MANAGE_CHANNEL_PERMISSIONS", "MANAGE_ROLES",
    "MANAGE_INVITES", "MANAGE_USERS", "MANAGE_SETTINGS", "MANAGE_THREADS", "CREATE_PRIVATE_THREADS",
    "JOIN_VOICE_CHANNELS", "SPEAK", "WEBCAM", "SHARE_SCREEN", "MOVE_MEMBERS", "MANAGE_EVENTS", "CREATE_EVENTS",
)
/** A banner picture (PNG, 700x300): one plain blue band. */
private fun bannerPicture(): ByteArray = java.io.ByteArrayOutputStream().also { out ->
    val picture = java.awt.image.BufferedImage(700, 300, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (y in 0 until 300) for (x in 0 until 700) picture.setRGB(x, y, 0x3050E0)
    javax.imageio.ImageIO.write(picture, "png", out)
}.toByteArray()

private val DIRECT_PERMISSIONS = setOf("VIEW_CHANNEL", "SEND_MESSAGES", "JOIN_VOICE_CHANNELS", "SPEAK", "WEBCAM", "SHARE_SCREEN", "CREATE_POLLS")

class User(val id: Int, var username: String, var name: String, var password: String, var email: String, var status: String, var bio: String, var avatar: String?) {
    /** Profile fields beyond the columns (avatar and banner files, profileColor, customStatus); they override the columns. */
    val profile = JSONObject()
    fun toJson() = json("id" to id, "name" to name, "username" to username, "status" to status, "bio" to bio, "avatar" to avatar)
        .also { j -> profile.keys().forEach { j.put(it, profile.get(it)) } }
}
class Community(val id: Int, var name: String, var ownerId: Int, var description: String, var icon: String?, var banner: String?) {
    var invitesPaused = false
    fun toJson() = json("id" to id, "name" to name, "ownerId" to ownerId, "icon" to icon, "banner" to banner?.let { json("name" to it) }, "description" to description, "isMember" to true, "invitesPaused" to invitesPaused)
}
class Role(val id: Int, val communityId: Int, var name: String, var color: String, var position: Int, val permissions: MutableSet<String>, val isDefault: Boolean) {
    fun toJson() = json("id" to id, "communityId" to communityId, "name" to name, "color" to color, "position" to position, "permissions" to permissions.toList(), "isDefault" to isDefault)
}
class Category(val id: Int, val communityId: Int, var name: String, var position: Int) {
    fun toJson() = json("id" to id, "communityId" to communityId, "name" to name, "position" to position)
}
class Override(val roleId: Int, val allow: Set<String>, val deny: Set<String>)
/** A community channel (communityId > 0) or a conversation (communityId 0, kind "direct" or "group"). */
class Channel(
    val id: Int, val communityId: Int, var categoryId: Int?, var name: String, var type: String, var topic: String, var position: Int,
    val overrides: MutableList<Override> = mutableListOf(), val kind: String? = null, val memberIds: MutableList<Int> = mutableListOf(),
) {
    val isConversation get() = communityId == 0
    var slowModeSeconds = 0
}
class Member(val userId: Int, val communityId: Int, val roles: MutableList<Int>, var nick: String?, var temporary: Boolean) {
    fun toJson() = json("id" to userId, "communityId" to communityId, "roles" to roles, "nick" to nick, "temporary" to temporary)
}
class StoredFile(val id: Int, val name: String, val originalName: String, val bytes: ByteArray, val ownerId: Int, var private: Boolean) {
    var accessToken: String = UUID.randomUUID().toString()
    /** When the access token stops working (ms); 0 = never. attachments.renew issues a new one once it has. */
    var accessExpiresAt = 0L
    val accessExpired: Boolean get() = accessExpiresAt in 1..System.currentTimeMillis()
}
class Message(
    val id: Int, val channelId: Int, val userId: Int, var content: String, val createdAt: Long, var editedAt: Long? = null,
    val replyTo: Int? = null, val parentMessageId: Int? = null, val attachments: List<StoredFile> = emptyList(),
    val forwarded: JSONObject? = null, val poll: JSONObject? = null, val clientMessageId: String? = null,
)
class Invite(val code: String, val communityId: Int, val temporary: Boolean, val maxUses: Int, var uses: Int, val createdBy: Int)
class VoiceState(val userId: Int, val channelId: Int, var muted: Boolean, var deafened: Boolean) {
    var camera = false
    var sharingScreen = false
    var sharingAudio = false
    /** One member's entry in the voice map the channel list shows. */
    fun toJson() = json("micMuted" to muted, "soundMuted" to deafened, "camera" to camera, "sharingScreen" to sharingScreen, "sharingAudio" to sharingAudio)
}

class Store(val seed: JSONObject) {
    val users = linkedMapOf<Int, User>()
    val communities = linkedMapOf<Int, Community>()
    val roles = linkedMapOf<Int, Role>()
    val categories = linkedMapOf<Int, Category>()
    val channels = linkedMapOf<Int, Channel>()
    val members = mutableListOf<Member>()
    val messages = sortedMapOf<Int, Message>()
    /** (user, other) -> "friend" | "incoming" | "outgoing" | "blocked", as seen by user. */
    val relations = mutableMapOf<Pair<Int, Int>, String>()
    val invites = linkedMapOf<String, Invite>()
    /** Friend invite code -> the user who shares it. */
    val friendInvites = linkedMapOf<String, Int>()
    val files = linkedMapOf<String, StoredFile>()
    val voice = mutableListOf<VoiceState>()
    val tokens = mutableMapOf<String, Int>()
    /** (user, channel) -> last message id the user has read. */
    val lastRead = mutableMapOf<Pair<Int, Int>, Int>()
    /** Each area's own state, made on first use: `store.area("pins") { mutableMapOf<Int, MutableList<Int>>() }`. */
    private val areaState = mutableMapOf<String, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, create: () -> T): T = areaState.getOrPut(key, create) as T
    /** The release /info announces, or null. */
    var release: JSONObject? = null
    /** How long a private file's access token works from its upload or renewal (ms); -Dinori.fileLifetime (seconds) in runs. */
    var fileLifetime = 60 * 60_000L
    var serverPassword: String? = seed.optString("serverPassword").takeIf { !seed.isNull("serverPassword") && it.isNotEmpty() }

    init {
        seed.optJSONArray("users").objects().forEach {
            users[it.getInt("id")] = User(it.getInt("id"), it.getString("username"), it.optString("name", it.getString("username")),
                it.getString("password"), it.optString("email"), it.optString("status", "offline"), it.optString("bio"), it.optString("avatar").ifEmpty { null })
        }
        seed.optJSONArray("communities").objects().forEach { c ->
            val cid = c.getInt("id")
            communities[cid] = Community(cid, c.getString("name"), c.getInt("ownerId"), c.optString("description"), c.optString("icon").ifEmpty { null }, c.optString("banner").ifEmpty { null })
            communities.getValue(cid).banner?.let { files[it] = StoredFile(0, it, it, bannerPicture(), 0, private = false) }
            c.optJSONArray("roles").objects().forEach {
                roles[it.getInt("id")] = Role(it.getInt("id"), cid, it.getString("name"), it.optString("color", "#99aab5"), it.optInt("position"),
                    it.optJSONArray("permissions").strings().toMutableSet(), it.optBoolean("default"))
            }
            c.optJSONArray("categories").objects().forEach { categories[it.getInt("id")] = Category(it.getInt("id"), cid, it.getString("name"), it.optInt("position")) }
            c.optJSONArray("channels").objects().forEach {
                val overrides = it.optJSONArray("overrides").objects().map { o -> Override(o.getInt("roleId"), o.optJSONArray("allow").strings().toSet(), o.optJSONArray("deny").strings().toSet()) }
                channels[it.getInt("id")] = Channel(it.getInt("id"), cid, it.optInt("categoryId").takeIf { id -> id > 0 }, it.getString("name"),
                    it.optString("type", "TEXT").uppercase(), it.optString("topic"), it.optInt("position"), overrides.toMutableList())
                    .apply { slowModeSeconds = it.optInt("slowModeSeconds") }
            }
            c.optJSONArray("members").objects().forEach {
                members += Member(it.getInt("userId"), cid, it.optJSONArray("roles").ints().toMutableList(), it.optString("nick").ifEmpty { null }, it.optBoolean("temporary"))
            }
        }
        seed.optJSONArray("conversations").objects().forEach {
            val ids = it.optJSONArray("memberIds").ints().toMutableList()
            channels[it.getInt("id")] = Channel(it.getInt("id"), 0, null, it.optString("name"), "TEXT", "", 0, kind = it.optString("kind", "direct"), memberIds = ids)
        }
        seed.optJSONArray("relations").objects().forEach { setRelation(it.getInt("userId"), it.getInt("otherId"), it.getString("type")) }
        seed.optJSONArray("messages").objects().forEach {
            messages[it.getInt("id")] = Message(it.getInt("id"), it.getInt("channelId"), it.getInt("userId"), it.optString("content"), it.optLong("createdAt"),
                replyTo = it.optInt("replyTo").takeIf { id -> id > 0 })
        }
        seed.optJSONArray("invites").objects().forEach {
            invites[it.getString("code")] = Invite(it.getString("code"), it.getInt("communityId"), it.optBoolean("temporary"), it.optInt("maxUses"), 0, it.optInt("createdBy"))
        }
        seed.optJSONArray("friendInvites").objects().forEach { friendInvites[it.getString("code")] = it.getInt("userId") }
        seed.optJSONArray("voice").objects().forEach { voice += VoiceState(it.getInt("userId"), it.getInt("channelId"), it.optBoolean("muted"), it.optBoolean("deafened")) }
    }

    /** Announces a newer app release on /info, with its package stored as a public file. */
    fun publishRelease(version: String, build: Int) {
        val name = "release-$build.apk"
        files[name] = StoredFile(0, name, name, ByteArray(4096) { (it % 251).toByte() }, 0, private = false)
        release = json("version" to version, "build" to build, "file" to json("name" to name))
    }

    fun nextId(keys: Collection<Int>) = (keys.maxOrNull() ?: 0) + 1
    fun nextChannelId() = nextId(channels.keys)

    fun user(id: Int): User = users[id] ?: throw RpcError("NOT_FOUND", "User not found")
    fun userByName(name: String): User? = users.values.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) || (it.email.isNotEmpty() && it.email.equals(name.trim(), ignoreCase = true)) }
    fun channel(id: Int): Channel = channels[id] ?: throw RpcError("NOT_FOUND", "Channel not found")
    fun member(userId: Int, communityId: Int): Member? = members.firstOrNull { it.userId == userId && it.communityId == communityId }
    fun communitiesOf(userId: Int): List<Community> = communities.values.filter { member(userId, it.id) != null }

    fun login(userId: Int): String = UUID.randomUUID().toString().also { tokens[it] = userId }

    fun setRelation(userId: Int, otherId: Int, type: String) {
        when (type) {
            "friend" -> { relations[userId to otherId] = "friend"; relations[otherId to userId] = "friend" }
            "outgoing" -> { relations[userId to otherId] = "outgoing"; relations[otherId to userId] = "incoming" }
            "blocked" -> relations[userId to otherId] = "blocked"
            else -> throw IllegalArgumentException("relation $type")
        }
    }

    /** Joins [userId] to [communityId] with the community's default roles; a no-op for an existing member. */
    fun join(userId: Int, communityId: Int, temporary: Boolean): Member =
        member(userId, communityId) ?: Member(userId, communityId, roles.values.filter { it.communityId == communityId && it.isDefault }.map { it.id }.toMutableList(), null, temporary)
            .also { members += it }

    /** Union of the member's role permissions; the owner and ADMINISTRATOR holders get everything. */
    fun communityPermissions(userId: Int, communityId: Int): Set<String> {
        val community = communities[communityId] ?: return emptySet()
        if (community.ownerId == userId) return ALL_PERMISSIONS.toSet()
        val member = member(userId, communityId) ?: return emptySet()
        val perms = member.roles.mapNotNull { roles[it] }.flatMap { it.permissions }.toSet()
        return if ("ADMINISTRATOR" in perms) ALL_PERMISSIONS.toSet() else perms
    }

    /** Community permissions with the channel's role overrides, then the member's own, applied (denies first, then allows). */
    fun channelPermissions(userId: Int, channel: Channel): Set<String> {
        if (channel.isConversation) return if (userId in channel.memberIds) DIRECT_PERMISSIONS else emptySet()
        val base = communityPermissions(userId, channel.communityId)
        if ("ADMINISTRATOR" in base) return base
        // A private discussion (kind "private") is read by its members and MANAGE_THREADS holders only.
        if (channel.kind == "private" && userId !in channel.memberIds && "MANAGE_THREADS" !in base) return emptySet()
        val roleIds = member(userId, channel.communityId)?.roles.orEmpty()
        val applying = channel.overrides.filter { it.roleId in roleIds }
        return applyUserOverride(this, userId, channel, base - applying.flatMap { it.deny }.toSet() + applying.flatMap { it.allow })
    }

    fun canView(userId: Int, channel: Channel) = "VIEW_CHANNEL" in channelPermissions(userId, channel)

    fun require(userId: Int, channel: Channel, permission: String) {
        if (!canView(userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
        if (permission !in channelPermissions(userId, channel)) throw RpcError("FORBIDDEN", "Missing permission $permission")
    }

    fun requireCommunity(userId: Int, communityId: Int, permission: String) {
        if (communities[communityId] == null || member(userId, communityId) == null) throw RpcError("NOT_FOUND", "Community not found")
        if (permission !in communityPermissions(userId, communityId)) throw RpcError("FORBIDDEN", "Missing permission $permission")
    }

    fun visibleChannels(userId: Int): List<Channel> = channels.values.filter { canView(userId, it) }

    /** Everyone [userId] can see: self, relations, fellow members of communities and conversations. */
    fun knownUsers(userId: Int): List<User> {
        val ids = mutableSetOf(userId)
        relations.keys.filter { it.first == userId }.forEach { ids += it.second }
        communitiesOf(userId).forEach { c -> members.filter { it.communityId == c.id }.forEach { ids += it.userId } }
        channels.values.filter { it.isConversation && userId in it.memberIds }.forEach { ids += it.memberIds }
        return ids.sorted().mapNotNull { users[it] }
    }

    fun lastMessageId(channelId: Int): Int? = messages.values.lastOrNull { it.channelId == channelId && it.parentMessageId == null }?.id

    fun unread(userId: Int, channelId: Int): Int {
        val read = lastRead[userId to channelId] ?: 0
        return messages.values.count { it.channelId == channelId && it.id > read && it.userId != userId }
    }

    fun channelJson(ch: Channel, userId: Int) = json(
        "id" to ch.id, "communityId" to ch.communityId, "categoryId" to ch.categoryId, "name" to ch.name, "type" to ch.type,
        "topic" to ch.topic, "position" to ch.position, "unread" to unread(userId, ch.id), "lastMessageId" to lastMessageId(ch.id),
        "slowModeSeconds" to ch.slowModeSeconds,
    ).apply { if (ch.isConversation) put("isDm", true); channelAdminFields(this@Store, ch, this) }

    fun conversationJson(ch: Channel, userId: Int): JSONObject {
        val other = ch.memberIds.firstOrNull { it != userId } ?: userId
        return json(
            "id" to ch.id, "channelId" to ch.id, "kind" to ch.kind, "userId" to (if (ch.kind == "direct") other else null),
            "name" to ch.name.ifEmpty { ch.memberIds.filter { it != userId }.mapNotNull { users[it]?.name }.joinToString(", ") },
            "memberIds" to ch.memberIds, "lastMessageId" to lastMessageId(ch.id), "unread" to unread(userId, ch.id),
        )
    }

    fun fileJson(f: StoredFile) = json("id" to f.id, "name" to f.name, "originalName" to f.originalName, "size" to f.bytes.size).apply {
        if (f.private) { put("_privateAttachment", true); put("_accessToken", f.accessToken); put("_accessTokenExpiresAt", f.accessExpiresAt) }
    }

    fun messageJson(m: Message) = json(
        "id" to m.id, "channelId" to m.channelId, "userId" to m.userId, "content" to m.content, "createdAt" to m.createdAt,
        "editedAt" to m.editedAt, "replyToMessageId" to m.replyTo, "parentMessageId" to m.parentMessageId,
        "replyTo" to m.replyTo?.let { messages[it] }?.let { json("id" to it.id, "userId" to it.userId, "content" to it.content) },
        "files" to m.attachments.map(::fileJson), "reactions" to chatReactions(this, m.id), "clientMessageId" to m.clientMessageId,
        "metadata" to chatLinkMetadata(m.content),
    ).apply { m.forwarded?.let { put("forwarded", it) }; m.poll?.let { put("poll", it) }; extrasMessageFields(this@Store, m, this) }

    companion object {
        /** Reads the seed from stubs/server/seed.json under the working directory. */
        fun load(): Store {
            val seed = File("stubs/server/seed.json").takeIf { it.isFile } ?: error("Seed not found: stubs/server/seed.json")
            return Store(JSONObject(seed.readText()))
        }
    }
}
