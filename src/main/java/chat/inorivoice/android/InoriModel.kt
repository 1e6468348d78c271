/*
 * The app's model: the signed-in session over Rpc, what is loaded from the chat server
 * (communities, channels, categories, users, relations, conversations, the open channel's
 * messages), the navigation state the screens read and set, and the language, theme and error
 * state. Every field the UI reads is Compose state, so screens follow it. The generation counters
 * let callers drop results that belong to an older account, session or navigation.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.async
import org.json.JSONObject

class InoriModel(val application: Application) {
    val rpc = Rpc(ORIGIN)
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val settings = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val session = application.getSharedPreferences("session", Context.MODE_PRIVATE)

    internal val voiceLinks = VoiceLinkNavigation()
    internal val friendLinks = FriendInviteNavigation()
    internal val eventLinks = EventLinkNavigation()
    val messageLinks = MessageLinkNavigation()
    internal val updates = AppUpdates(this)

    // ── language, theme, feedback ─────────────────────────────────────────────────────────────
    var language by mutableStateOf(settings.getString("language", "system") ?: "system")
        private set
    val english: Boolean
        get() = language == "en" || (language == "system" && Locale.getDefault().language != "zh")
    var theme by mutableStateOf(settings.getString("theme", "system") ?: "system")
        private set
    var reduceMotion by mutableStateOf(settings.getBoolean("reduceMotion", false))
        private set
    var error by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set

    fun t(zh: String, en: String): String = if (english) en else zh
    fun currentLanguage(): String = if (english) "en" else "zh"
    // The property setters already take the JVM names setError, setPage, ...; these are for Kotlin callers.
    @JvmName("showError") fun setError(message: String) { error = message }
    fun statusLabel(status: String): String = when (status) {
        "online" -> t("在线", "Online")
        "idle" -> t("离开", "Idle")
        "dnd" -> t("请勿打扰", "Do not disturb")
        else -> t("离线", "Offline")
    }

    /** Runs a task of this session; a failure shows as an error labelled with the task. */
    fun run(label: String, block: suspend () -> Unit): Job {
        val generation = sessionGeneration
        return scope.launch { runGuarded(generation, label, block) }
    }

    fun run(block: suspend () -> Unit): Job {
        val generation = sessionGeneration
        return scope.launch { runGuarded(generation, null, block) }
    }

    // ── session ───────────────────────────────────────────────────────────────────────────────
    var loggedIn by mutableStateOf(false)
        private set
    /** True while a saved session is being restored at start. */
    var starting by mutableStateOf(false)
        private set
    var startupFailed by mutableStateOf(false)
    var showReconnecting by mutableStateOf(false)
        private set
    val reconnecting: Boolean get() = showReconnecting
    val connectionOnline: Boolean get() = loggedIn && !showReconnecting
    /** Changes whenever the signed-in account changes, including sign-out. */
    var accountGeneration by mutableLongStateOf(0L)
        private set
    /** Changes with every connection of the account, so results of an older link are dropped. */
    var sessionGeneration by mutableLongStateOf(0L)
        private set
    /** Changes whenever what the account may read can have changed (a new session or structure). */
    var pollAccessRevision by mutableLongStateOf(0L)
        private set
    /** Changes whenever the community, channel, thread or page changes. */
    var navigationRevision by mutableLongStateOf(0L)
        private set
    val messageDraftAccountGeneration: Long get() = accountGeneration
    var bootstrap by mutableStateOf(JSONObject())
        private set
    var serverAccessPrompt by mutableStateOf<ServerAccessPrompt?>(null)
        private set
    private var serverPassword: String? = null
    private var reconnectJob: Job? = null

    init {
        rpc.onDisconnect = { _, _ -> scope.launch { onDisconnect() } }
    }

    fun validLoginUsername(raw: String): String = raw.trim()

    /**
     * Signs in with a password (and an invite code or a friend invitation), keeps the token on the
     * device when asked to, and opens the session.
     */
    internal suspend fun login(username: String, password: String, remember: Boolean, invite: String, request: FriendInviteNavigation.Request?) {
        if (loggedIn) return
        val account = accountGeneration
        busy = true
        try {
            val token = rpc.login(username, password, invite, request?.code.orEmpty())
            if (account != accountGeneration) return
            // The server sent the friend request with the sign-in, so the friend link is spent.
            request?.let(friendLinks::dismiss)
            if (remember) session.edit().putString("token", token).apply()
            else session.edit().remove("token").apply()
            // Opened in the model's scope: connect marks the session signed in before it loads the
            // structure, and that closes the sign-in screen whose scope called login.
            scope.async { connect(token, false) }.await()
        } finally {
            busy = false
        }
    }

    /** Restores the session saved by remember-me, if there is one. */
    fun restore() {
        val token = session.getString("token", null).orEmpty()
        startupFailed = false
        if (token.isEmpty() || loggedIn) return
        starting = true
        scope.launch {
            try {
                connect(token, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: LoginFailure) {
                session.edit().remove("token").apply()
            } catch (e: RpcFailure) {
                if (e.code == "UNAUTHORIZED") session.edit().remove("token").apply() else startupFailed = true
            } catch (e: Exception) {
                startupFailed = true
            } finally {
                starting = false
            }
        }
    }

    /**
     * Opens the socket with the token and keeps the bootstrap. A server that asks for its access
     * password gets it from the prompt; dismissing the prompt gives up.
     */
    suspend fun connect(token: String, reconnect: Boolean) {
        var rejected = false
        while (true) {
            try {
                val body = rpc.connect(token, currentLanguage(), serverPassword)
                bootstrap = body
                break
            } catch (e: RpcFailure) {
                if (!e.requiresServerPassword) throw e
                val prompt = ServerAccessPrompt(rejected || serverPassword != null, reconnect)
                serverAccessPrompt = prompt
                val answer = try { prompt.response.await() } finally { if (serverAccessPrompt === prompt) serverAccessPrompt = null }
                if (answer.isEmpty()) {
                    if (reconnect) logout()
                    throw e
                }
                serverPassword = answer
                rejected = true
            }
        }
        if (!loggedIn) {
            accountGeneration++
            ownId = bootstrap.optJSONObject("user")?.id() ?: 0
        }
        sessionGeneration++
        loggedIn = true
        showReconnecting = false
        val generation = sessionGeneration
        // Only a chat open before the session came up reloads: one opened meanwhile loaded itself.
        val chatOpen = page == "chat"
        refreshStructure()
        refreshSocial()
        subscribeChanges(generation)
        if (chatOpen && page == "chat" && channel != 0) loadMessages()
        scope.launch {
            try { updates.check() } catch (e: CancellationException) { throw e } catch (e: Exception) { }
        }
    }

    private suspend fun onDisconnect() {
        if (!loggedIn) return
        showReconnecting = true
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var wait = 1_000L
            while (loggedIn && !rpc.connected) {
                delay(wait)
                if (!loggedIn || rpc.connected) break
                try {
                    connect(rpc.token, true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    wait = (wait * 2).coerceAtMost(30_000L)
                }
            }
        }
    }

    /** The reconnect banner's retry: reconnects at once. */
    fun checkConnection() {
        if (!loggedIn || rpc.connected) return
        reconnectJob?.cancel()
        run(t("重新连接", "Reconnect")) { connect(rpc.token, true) }
    }

    fun logout() {
        reconnectJob?.cancel()
        rpc.close()
        session.edit().remove("token").apply()
        serverPassword = null
        loggedIn = false
        showReconnecting = false
        accountGeneration++
        sessionGeneration++
        bootstrap = JSONObject()
        ownId = 0
        communities = emptyList(); channels = emptyList(); categories = emptyList(); memberRows = emptyList()
        users = emptyList(); relations = JSONObject(); conversations = emptyList(); messages = emptyList()
        composers.clear()
        voiceMap = JSONObject()
        page = "channels"; tab = "home"; community = 0; channel = 0; thread = null; selectedUser = null
        navigationRevision++
    }

    // ── what is loaded ────────────────────────────────────────────────────────────────────────
    var ownId by mutableStateOf(0)
        private set
    val me: JSONObject get() = user(ownId)
    var communities by mutableStateOf(emptyList<JSONObject>())
    var channels by mutableStateOf(emptyList<JSONObject>())
    var categories by mutableStateOf(emptyList<JSONObject>())
    private var memberRows by mutableStateOf(emptyList<JSONObject>())
    private var roles by mutableStateOf(emptyList<JSONObject>())
    var voiceMap by mutableStateOf(JSONObject())
        private set
    var users by mutableStateOf(emptyList<JSONObject>())
    var relations by mutableStateOf(JSONObject())
    var conversations by mutableStateOf(emptyList<JSONObject>())

    fun user(id: Int): JSONObject = users.firstOrNull { it.id() == id }
        ?: if (id == ownId) bootstrap.optJSONObject("user") ?: JSONObject() else obj("id" to id)

    /** Members of the shown community. */
    fun members(): List<JSONObject> = memberRows.filter { it.id("communityId") == community }
        .map { row -> JSONObject(user(row.id()).toString()).put("roles", row.optJSONArray("roles")) }

    /** Whether the signed-in user holds the permission in the shown community. */
    fun can(permission: String): Boolean = canIn(community, permission)

    private fun canIn(community: Int, permission: String): Boolean {
        val place = communities.firstOrNull { it.id() == community } ?: return false
        if (place.id("ownerId") == ownId) return true
        val mine = memberRows.firstOrNull { it.id() == ownId && it.id("communityId") == community }
            ?.optJSONArray("roles")?.let { r -> (0 until r.length()).map { r.optInt(it) } }.orEmpty()
        return roles.any { role ->
            role.id("communityId") == community && (role.optBoolean("isDefault") || role.id() in mine) &&
                role.optJSONArray("permissions")?.let { p -> (0 until p.length()).any { p.optString(it) in setOf(permission, "ADMINISTRATOR") } } == true
        }
    }

    /** Loads communities, categories, channels, members, roles and voice state. */
    suspend fun refreshStructure(current: () -> Boolean = { true }) {
        val generation = sessionGeneration
        val body = jo(rpc.query("communities.list"))
        if (generation != sessionGeneration || !current()) return
        applyStructure(body)
    }

    private var accessSignature = ""

    private fun applyStructure(body: JSONObject) {
        communities = body.rows("communities")
        categories = body.rows("categories")
        channels = body.rows("channels")
        memberRows = body.rows("members")
        roles = body.rows("roles")
        voiceMap = body.optJSONObject("voice") ?: JSONObject()
        // Access changes with the servers, roles, memberships and channel permissions, not with
        // unread counts or names.
        val access = listOf(communities.map { it.id() }, roles.toString(), memberRows.toString(), channels.map { it.id() to it.opt("permissions")?.toString() }).toString()
        if (access != accessSignature) { accessSignature = access; pollAccessRevision++ }
        if (communities.none { it.id() == community }) {
            community = communities.firstOrNull()?.id() ?: 0
        }
    }

    /** Loads users, relations and conversations. */
    suspend fun refreshSocial(current: () -> Boolean = { true }) {
        val generation = sessionGeneration
        val body = jo(rpc.query("relationships.list"))
        if (generation != sessionGeneration || !current()) return
        users = body.rows("users")
        relations = body.optJSONObject("relations") ?: JSONObject()
        conversations = body.rows("conversations")
    }

    /**
     * Reloads the structure for a link being opened; gives the loaded snapshot, or null when the
     * link stopped being current meanwhile.
     */
    suspend fun refreshLinkedStructure(current: () -> Boolean): JSONObject? {
        val generation = sessionGeneration
        val body = jo(rpc.query("communities.list"))
        if (generation != sessionGeneration || !current()) return null
        applyStructure(body)
        return body
    }

    fun refresh() = run(t("刷新", "Refresh")) {
        refreshStructure()
        refreshSocial()
    }

    private suspend fun subscribeChanges(generation: Long) {
        for (path in listOf("messages.onChange", "communities.onChange", "relationships.onChange")) {
            rpc.subscribe(path) { data -> scope.launch { dispatchConnectEvent(generation, path, data) } }
        }
    }

    /** A change pushed to this session: the open channel's messages, or the structure or social lists. */
    internal suspend fun event(type: String, data: JSONObject) = when (type) {
        "messages.onChange" -> receiveMessageChange(data)
        "communities.onChange" -> runGuarded(sessionGeneration) { refreshStructure() }
        else -> runGuarded(sessionGeneration) { refreshSocial() }
    }

    private fun receiveMessageChange(change: JSONObject) {
        val message = change.optJSONObject("message") ?: return
        if (message.id("channelId") != channel) return
        val parent = message.id("parentMessageId")
        if (parent != (thread?.id() ?: 0)) return countReply(change, parent)
        messages = when (change.s("type")) {
            "created" -> if (messages.any { it.id() == message.id() }) messages else messages + message
            "deleted" -> messages.filterNot { it.id() == message.id() }
            else -> messages.map { if (it.id() == message.id()) message else it }
        }
    }

    /** A new reply to a root loaded in the open channel: the root's reply count rises, in its row and in the journal. */
    private fun countReply(change: JSONObject, root: Int) {
        val row = messages.firstOrNull { it.id() == root }
        if (change.s("type") != "created" || row == null) return
        val count = row.optInt("replyCount") + 1
        messages = messages.map { if (it === row) JSONObject(it.toString()).put("replyCount", count) else it }
        messageJournal.recordReplyCount(channel, root, count)
    }

    /** Sends a friend request through a friend invitation's code. */
    suspend fun acceptFriendLink(code: String, current: () -> Boolean) {
        rpc.mutate("relationships.request", obj("friendInvite" to code))
        if (current()) refreshSocial(current)
    }

    // ── voice ─────────────────────────────────────────────────────────────────────────────────
    var voiceChannel by mutableStateOf(0)
        private set
    var muted by mutableStateOf(false)
    var deafened by mutableStateOf(false)
    var privateCall by mutableStateOf<JSONObject?>(null)
    /** Changes whenever the joined voice channel changes. */
    var voiceSelectionRevision by mutableLongStateOf(0L)
        private set

    /**
     * Joins a voice channel through the engine while the caller's check holds, then shows the
     * voice page. Joining the channel already joined only shows the page.
     */
    suspend fun joinVoice(target: Int, current: () -> Boolean, switching: Boolean) {
        if (!current()) return
        if (voiceChannel != target) {
            connectVoice(target)
            interactionAudio.play("join")
        }
        if (current()) setPage("voice")
    }

    // ── navigation ────────────────────────────────────────────────────────────────────────────
    var page by mutableStateOf("channels")
    var tab by mutableStateOf("home")
    var community by mutableStateOf(0)
    var channel by mutableStateOf(0)
    var thread by mutableStateOf<JSONObject?>(null)
    var selectedUser by mutableStateOf<JSONObject?>(null)

    @JvmName("changePage") fun setPage(value: String) { if (page != value) { page = value; navigationRevision++ } }
    @JvmName("changeTab") fun setTab(value: String) { page = "channels"; if (tab != value) { tab = value }; navigationRevision++ }
    @JvmName("changeCommunity") fun setCommunity(id: Int) { community = id; tab = "home"; page = "channels"; navigationRevision++ }
    @JvmName("changeSelectedUser") fun setSelectedUser(user: JSONObject?) { selectedUser = user }

    /** Whether the signed-in user may read the channel: a member of its community, or of the conversation. */
    fun canViewMessageChannel(id: Int): Boolean {
        if (conversations.any { it.id("channelId") == id }) return true
        val row = channels.firstOrNull { it.id() == id } ?: return false
        return canIn(row.id("communityId"), "VIEW_CHANNEL")
    }

    /** A text channel that a link may open. */
    fun canOpenTextChannelLink(id: Int?): Boolean =
        id != null && channels.any { it.id() == id && it.s("type") == "TEXT" } && canViewMessageChannel(id)

    fun openChannelReference(id: Int?) {
        if (id != null && canViewMessageChannel(id)) openChannel(id, userInitiated = true)
    }

    /** Opens a linked message in its channel; the callbacks report the outcome while current. */
    fun openLinkedMessage(channelId: Int, messageId: Int, failed: (Exception) -> Unit, resolved: () -> Unit, current: () -> Boolean) {
        scope.launch {
            try {
                jo(rpc.query("messages.getOne", obj("channelId" to channelId, "messageId" to messageId)))
                if (!current()) return@launch
                resolved()
                openChannel(channelId, userInitiated = true)
                messageJumpId = messageId
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current()) failed(e)
            }
        }
    }

    var messageJumpId by mutableStateOf(0)

    fun currentChannel(): JSONObject? = channels.firstOrNull { it.id() == channel }
        ?: conversations.firstOrNull { it.id("channelId") == channel }

    /** Opens a channel's chat page and loads its latest messages. */
    fun openChannel(id: Int, clear: Boolean = false, userInitiated: Boolean = false, exitReplyMode: Boolean = false) {
        val changed = id != channel || thread != null
        channel = id
        thread = null
        channels.firstOrNull { it.id() == id }?.id("communityId")?.takeIf { it != 0 }?.let { community = it }
        page = "chat"
        navigationRevision++
        if (changed || clear) messages = emptyList()
        if (changed) editing = null
        nextCursor = null
        loadMessages()
    }

    // ── the open channel's messages ───────────────────────────────────────────────────────────
    var messages by mutableStateOf(emptyList<JSONObject>())
    var channelLoading by mutableStateOf(false)
        private set
    var channelLoadError by mutableStateOf("")
        private set
    var nextCursor by mutableStateOf<Int?>(null)
        private set
    /** Each chat's (channel and thread's) composer text; composer is the open chat's. */
    private val composers = mutableStateMapOf<Pair<Int, Int>, String>()
    var composer: String
        get() = composers[channel to (thread?.id() ?: 0)].orEmpty()
        set(value) { composers[channel to (thread?.id() ?: 0)] = value }
    var sending by mutableStateOf(false)
        private set

    /** Loads the latest page of the open channel, or with before the page before the first shown. */
    fun loadMessages(before: Boolean = false) {
        val target = channel
        val navigation = navigationRevision
        val cursor = if (before) nextCursor ?: return else null
        if (target == 0 || channelLoading) return
        channelLoading = true
        channelLoadError = ""
        scope.launch {
            try {
                val input = obj("channelId" to target, "limit" to 50)
                thread?.let { input.put("parentMessageId", it.id()) }
                if (cursor != null) input.put("before", cursor)
                val body = jo(rpc.query("messages.get", input))
                if (target != channel || navigation != navigationRevision) return@launch
                val page = body.rows("messages")
                messages = if (cursor != null) page + messages.filterNot { old -> page.any { it.id() == old.id() } } else page
                nextCursor = if (body.isNull("nextCursor")) null else body.optInt("nextCursor")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (target == channel) channelLoadError = failureText(this@InoriModel, e)
            } finally {
                channelLoading = false
                // A navigation made meanwhile found this load running and returned early: its own load runs now.
                if (target != channel || navigation != navigationRevision) loadMessages()
            }
        }
    }

    fun retryMessageLoad() = loadMessages()

    /** Sends the composer's text to the open channel. */
    fun send() {
        val text = composer.trim()
        val target = channel
        if (text.isEmpty() || target == 0 || sending) return
        sending = true
        run(t("发送消息", "Send message")) {
            try {
                // The server answers with the new message's id; the message itself arrives
                // through the messages.onChange subscription.
                rpc.mutate("messages.send", obj("channelId" to target, "content" to text).apply { thread?.let { put("parentMessageId", it.id()) } })
                if (target == channel && composer.trim() == text) composer = ""
            } finally {
                sending = false
            }
        }
    }

    // ── navigation ──
    /** Text channels and conversations opened lately, newest first (at most 8), for the quick switcher. */
    var recentChannelIds by mutableStateOf(emptyList<Int>())
        private set
    private var recentAccount = 0L

    fun noteRecentChannel(id: Int) {
        if (recentAccount != accountGeneration) { recentAccount = accountGeneration; recentChannelIds = emptyList() }
        if (id != 0 && recentChannelIds.firstOrNull() != id) recentChannelIds = (listOf(id) + recentChannelIds.filter { it != id }).take(8)
    }

    /** Whether the channel (the open one by default) is a direct or group conversation. */
    fun isDirectMessage(id: Int = channel): Boolean = conversations.any { it.id("channelId") == id }

    /** The other user of a direct conversation, or null for any other channel. */
    fun dmPeer(id: Int): JSONObject? = conversations.firstOrNull { it.id("channelId") == id && it.s("kind") == "direct" }
        ?.let { user(it.id("userId")) }

    /** Marks the channel read on the server; without explicit, only when it has unread messages. */
    suspend fun markChannelRead(id: Int, explicit: Boolean = false) {
        val row = channels.firstOrNull { it.id() == id } ?: conversations.firstOrNull { it.id("channelId") == id }
        if (!explicit && (row?.optInt("unread") ?: 0) <= 0) return
        val generation = sessionGeneration
        rpc.mutate("channels.markRead", obj("channelId" to id))
        if (generation != sessionGeneration) return
        channels = channels.map { if (it.id() == id) JSONObject(it.toString()).put("unread", 0) else it }
        conversations = conversations.map { if (it.id("channelId") == id) JSONObject(it.toString()).put("unread", 0) else it }
    }

    /** Marks the channel read while the list it was picked from still shows the same community and access. */
    suspend fun markChannelRead(owner: MessageCollectionSurface, community: Int, accessRevision: Long, channel: JSONObject) {
        if (owner.current() && this.community == community && pollAccessRevision == accessRevision) markChannelRead(channel.id(), true)
    }

    /** Marks every channel of the community (of one category when categoryId > 0) read. */
    suspend fun markCommunityRead(community: Int, generation: Long, categoryId: Int = 0) {
        if (generation != accountGeneration) return
        val input = obj("communityId" to community)
        if (categoryId > 0) input.put("categoryId", categoryId)
        val read = jo(rpc.mutate("communities.markRead", input)).optJSONArray("channelIds")
        if (generation != accountGeneration || read == null) return
        val ids = (0 until read.length()).map { read.optInt(it) }.toSet()
        channels = channels.map { if (it.id() in ids) JSONObject(it.toString()).put("unread", 0) else it }
    }

    // ── chat ──
    /** The message the next send answers, and the own message the composer is editing. */
    var reply by mutableStateOf<JSONObject?>(null)
    var editing by mutableStateOf<JSONObject?>(null)
        private set
    /** Mentions placed in the composer's text, sorted by start. */
    val mentions = androidx.compose.runtime.mutableStateListOf<Mention>()
    /** Files picked per channel and not sent yet, and the spoiler choice per (channel, file). */
    val attachments = androidx.compose.runtime.mutableStateMapOf<Int, List<android.net.Uri>>()
    val attachmentSpoilers = androidx.compose.runtime.mutableStateMapOf<Pair<Int, android.net.Uri>, Boolean>()
    var pendingAttachments: List<android.net.Uri>
        get() = attachments[channel].orEmpty()
        set(value) { attachments[channel] = value }
    fun setAttachmentSpoiler(uri: android.net.Uri, hidden: Boolean?) {
        if (hidden == null) attachmentSpoilers.remove(channel to uri) else attachmentSpoilers[channel to uri] = hidden
    }
    /** The list always holds the channel's latest pages, never a window loaded around a jump. */
    val messagesDetached: Boolean get() = false
    val canRetryMessageJump: Boolean get() = false
    /** Composer text is Markdown, sent as HTML. */
    val structuredMessageMarkup: Boolean get() = true
    private var fontSize by mutableStateOf(settings.getFloat("messageFontSize", 15f))
    val messageFontSize: Float get() = fontSize
    val forwardingSupported: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("messageForwarding") == true
    /** Changes whenever the messages shown may belong to another context, so older work is dropped. */
    val messageContextRevision: Long get() = navigationRevision
    /** Changes whenever an own message is sent, so the slow-mode countdown asks again. */
    var slowModeMessageRevision by mutableLongStateOf(0L)
        private set
    /** Whether the app is shown; typing is signalled only then. */
    var uiForeground by mutableStateOf(true)
    internal val typing = TypingState()
    internal val messageJournal = MessageChangeJournal()
    private val accessLostListeners = linkedSetOf<(Int) -> Unit>()
    private var chatFeedsGeneration = -1L
    private var chatFeedsJob: Job? = null

    private fun channelAllows(id: Int, permission: String): Boolean =
        bootstrap.optJSONObject("channelPermissions")?.optJSONObject(id.toString())?.optJSONObject("permissions")?.optBoolean(permission)
            ?: (conversations.any { it.id("channelId") == id || it.id() == id } && permission == "SEND_MESSAGES" || can(permission))
    fun canReactToMessages(channel: Int): Boolean = channelAllows(channel, "SEND_MESSAGES")
    fun canPinMessages(channel: Int): Boolean = channelAllows(channel, "PIN_MESSAGES")
    fun canEditOwnMessage(message: JSONObject): Boolean = message.id("userId") == ownId && message.id() > 0
    fun canDeleteMessage(message: JSONObject): Boolean =
        message.id("userId") == ownId || channelAllows(message.id("channelId"), "MANAGE_MESSAGES")
    fun canReferenceChannel(row: JSONObject): Boolean = row.s("type") == "TEXT" && canViewMessageChannel(row.id())
    fun canSafelyTranslate(text: String): Boolean = plain(text).isNotBlank() && text.length <= 4000
    fun unsupportedTranslationText(): String = t("这条消息无法翻译", "This message can't be translated")
    fun displayFeedback(text: String): String = text
    fun fail(error: Exception) = setError(failureText(this, error))
    fun editableMessage(html: String): String = MessageMarkup.editable(html)
    fun unreadCount(id: Int): Int = (channels.firstOrNull { it.id() == id } ?: conversations.firstOrNull { it.id("channelId") == id || it.id() == id })?.optInt("unread") ?: 0
    fun conversationMembers(): List<JSONObject> = conversations.firstOrNull { it.id("channelId") == channel || it.id() == channel }
        ?.optJSONArray("memberIds")?.let { ids -> (0 until ids.length()).map { user(ids.optInt(it)) } }.orEmpty()

    /** Whether a reply mentions the replied-to author (where the server supports it), and whether its target is gone. */
    var replyMention by mutableStateOf(true)
    val replyMentionSupported: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("replyMention") == true
    var replyTargetMissing by mutableStateOf(false)

    /** Puts an own message into the composer for editing; false when it may not be edited. */
    fun beginMessageEdit(message: JSONObject): Boolean {
        if (!canEditOwnMessage(message) || sending) return false
        val (text, placed) = editableMessageWithMentions(message.s("content"), ::editableMessage) { referencedChannel(it)?.s("name") }
        editing = message
        reply = null
        composer = text
        mentions.clear()
        mentions.addAll(placed)
        return true
    }

    fun cancelMessageEdit() {
        if (editing == null) return
        editing = null
        composer = ""
        mentions.clear()
    }

    /**
     * Sends the composer (as HTML with its mentions) with the uploaded files to the open channel or
     * thread, answering [reply]; while editing, saves the edit instead. [sent] runs once it is done.
     */
    fun send(files: List<String>, sent: () -> Unit) {
        val text = composer.trimEnd()
        val target = channel
        val root = thread
        val edit = editing
        if ((text.isBlank() && files.isEmpty()) || target == 0 || sending) return
        val html = messageHtml(text, mentions.toList(), structuredMessageMarkup)
        sending = true
        run(t("发送消息", "Send message")) {
            try {
                if (edit != null) {
                    rpc.mutate("messages.edit", obj("messageId" to edit.id(), "content" to html))
                } else {
                    val input = obj("channelId" to target, "content" to html, "files" to org.json.JSONArray(files),
                        "clientMessageId" to java.util.UUID.randomUUID().toString())
                    reply?.let { input.put("replyToMessageId", it.id()) }
                    if (reply != null && replyMentionSupported) input.put("replyMention", replyMention)
                    root?.let { input.put("parentMessageId", it.id()) }
                    try {
                        rpc.mutate("messages.send", input)
                    } catch (e: RpcFailure) {
                        if (e.isMissingReplyTarget) replyTargetMissing = true
                        throw e
                    }
                    slowModeMessageRevision++
                }
                if (target != channel || root?.id() != thread?.id()) return@run
                if (composer.trimEnd() == text) { composer = ""; mentions.clear() }
                reply = null
                editing = null
                sent()
            } finally {
                sending = false
            }
        }
    }

    /** Marks the channel unread from the message created at [createdAt] on. */
    suspend fun markUnread(channelId: Int, createdAt: String) {
        rpc.mutate("messages.markUnread", obj("channelId" to channelId, "createdAt" to createdAt.toLong()))
        refreshStructure()
        refreshSocial()
    }

    /** Adds or removes the own reaction with the emoji, whichever the message does not have yet. */
    suspend fun toggleMessageReaction(messageId: Int, emoji: String, current: () -> Boolean) {
        val row = messages.firstOrNull { it.id() == messageId } ?: return
        if (!current()) return
        val mine = rows(row, "reactions").any { it.s("emoji") == emoji && it.id("userId") == ownId }
        rpc.mutate(if (mine) "messages.unreact" else "messages.react", obj("messageId" to messageId, "emoji" to emoji))
    }

    /** The emoji sheet's pick: reacts while the account, navigation and thread are still those of the pick. */
    suspend fun reactToMessage(messageId: Int, emoji: String, account: Long, navigation: Long, threadId: Int?, surface: MessageCollectionSurface) {
        if (account != accountGeneration || navigation != navigationRevision || threadId != thread?.id() || !surface.current()) return
        try {
            rpc.mutate("messages.react", obj("messageId" to messageId, "emoji" to emoji))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (account == accountGeneration) fail(e)
        }
    }

    /** Adds the own reaction; the result is whether it is now the user's. */
    suspend fun addGraphReaction(messageId: Int, emoji: String): Result<Boolean> = reaction("messages.react", messageId, emoji, true)
    suspend fun removeGraphReaction(messageId: Int, emoji: String): Result<Boolean> = reaction("messages.unreact", messageId, emoji, false)
    private suspend fun reaction(path: String, messageId: Int, emoji: String, mine: Boolean): Result<Boolean> = try {
        rpc.mutate(path, obj("messageId" to messageId, "emoji" to emoji))
        Result.success(mine)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** The message's text translated into [target] (a language tag), while [current] holds. */
    suspend fun fetchMessageTranslation(messageId: Int, content: String, target: String, current: () -> Boolean): String {
        val body = jo(rpc.query("messages.translate", obj("messageId" to messageId, "targetLanguage" to target)))
        if (!current()) throw CancellationException("Translation is no longer shown")
        return body.s("text")
    }

    /** Loads the message again, so its files get fresh access tokens. */
    suspend fun refreshVisibleMessageAttachments(messageId: Int, channelId: Int, current: () -> Boolean) {
        val row = jo(rpc.query("messages.getOne", obj("channelId" to channelId, "messageId" to messageId)))
        if (!current() || channelId != channel) return
        messages = messages.map { if (it.id() == messageId) row else it }
        messageJournal.record(channelId, messageId, row)
    }

    /** Jumps to the message a reply answers: in the list when loaded, else through its link. */
    fun openReplyReference(message: JSONObject) {
        val target = message.optJSONObject("replyTo")?.id()?.takeIf { it > 0 } ?: message.id("replyToMessageId")
        if (target <= 0) return
        if (messages.any { it.id() == target }) { messageJumpId = target; return }
        openLinkedMessage(message.id("channelId"), target, { fail(it) }, {}, { openReplyReferenceCurrent(message, target) })
    }

    fun openReplyReferenceCurrent(message: JSONObject, target: Int): Boolean =
        loggedIn && message.id("channelId") == channel && messages.any { it.id() == message.id() } && target > 0

    fun openLinkedMessageCurrent(session: Long, navigation: Long, request: Long, token: String, channelId: Int, stillCurrent: () -> Boolean): Boolean =
        session == sessionGeneration && navigation == navigationRevision && token == rpc.token && canViewMessageChannel(channelId) && stillCurrent()

    /** Calls [listener] with (channel, message id, row or null when deleted) for each change. */
    fun subscribeMessageChanges(listener: (Int, Int, JSONObject?) -> Unit): () -> Unit = messageJournal.subscribe(listener)

    /** Calls [listener] with each channel the account can no longer read. */
    fun subscribeMessageAccessLost(listener: (Int) -> Unit): () -> Unit {
        accessLostListeners += listener
        return { accessLostListeners -= listener }
    }

    /** Starts, once per session, the chat's change journal, typing and access-lost feeds. */
    suspend fun startChatFeeds() {
        val generation = sessionGeneration
        if (!loggedIn || chatFeedsGeneration == generation) return
        chatFeedsGeneration = generation
        typing.clear()
        rpc.subscribe("messages.onChange") { data ->
            scope.launch {
                val change = jo(data)
                val row = change.optJSONObject("message") ?: return@launch
                if (generation != sessionGeneration) return@launch
                val deleted = change.s("type") == "deleted"
                if (!deleted) typing.posted(row)
                messageJournal.record(row.id("channelId"), row.id(), row.takeUnless { deleted }, change.s("type") == "created")
            }
        }
        rpc.subscribe("messages.onTyping") { data ->
            scope.launch {
                if (generation != sessionGeneration) return@launch
                val (key, deadline) = typing.receive(jo(data), ownId) ?: return@launch
                delay(deadline - android.os.SystemClock.elapsedRealtime())
                typing.expire(key, deadline)
            }
        }
        chatFeedsJob?.cancel()
        chatFeedsJob = scope.launch {
            var seen: Set<Int>? = null
            snapshotFlow { channels.map { it.id() }.toSet() + conversations.map { it.id("channelId").takeIf { id -> id > 0 } ?: it.id() } }
                .collect { ids ->
                    if (generation != sessionGeneration) return@collect
                    seen?.minus(ids)?.forEach { lost -> accessLostListeners.toList().forEach { it(lost) } }
                    seen = ids
                }
        }
    }


    // ── threads ──
    /** Whether the server lists threads and keeps their state (threads.list, threads.getState). */
    val threadDirectorySupported: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("threads") == true
    /** The open thread's reply access from threads.getState: (root id, may reply); null until loaded. */
    var threadReplyPermission by mutableStateOf<Pair<Int, Boolean>?>(null)
    /** A thread root whose content must be fetched again before it is shown. */
    var unavailableThreadContent by mutableStateOf<Int?>(null)

    fun name(id: Int): String = user(id).let { it.s("name").ifEmpty { it.s("username") } }.ifEmpty { "#$id" }
    fun referencedChannel(id: Int): JSONObject? = channels.firstOrNull { it.id() == id }

    /** Why the signed-in user may not post in the open channel or thread now, or null when they may. */
    fun postingRestriction(): String? {
        val root = thread
        if (root != null && (root.optBoolean("_rootDeleted") || threadReplyPermission?.let { it.first == root.id() && !it.second } == true)) {
            return t("此讨论串目前不能回复", "Replies are closed in this thread")
        }
        val allowed = bootstrap.optJSONObject("channelPermissions")?.optJSONObject(channel.toString())
            ?.optJSONObject("permissions")?.optBoolean("SEND_MESSAGES", true) ?: true
        return if (allowed) null else t("你没有在此频道发言的权限", "You cannot send messages in this channel")
    }

    /** Opens a top-level message's thread: its replies in the chat page of its channel. */
    fun openThread(root: JSONObject) {
        if (root.id() <= 0 || root.id("parentMessageId") > 0) return
        channel = root.id("channelId")
        thread = root
        channels.firstOrNull { it.id() == channel }?.id("communityId")?.takeIf { it != 0 }?.let { community = it }
        page = "chat"
        navigationRevision++
        messages = emptyList()
        nextCursor = null
        threadReplyPermission = null
        loadMessages()
    }

    /** Marks the open thread's root as deleted, which closes it for replies. */
    fun receiveThreadRootDeletion(messageId: Int, channelId: Int) {
        val root = thread ?: return
        if (root.id() != messageId || channel != channelId) return
        thread = JSONObject(root.toString()).put("_rootDeleted", true)
        threadReplyPermission = messageId to false
    }

    /** Leaves a thread the account may no longer read for its channel. */
    fun discardUnavailableThread(messageId: Int) {
        if (thread?.id() == messageId) openChannel(channel)
    }

    /** Drops a private discussion the account lost; its open chat falls back to the parent channel. */
    fun removePrivateDiscussionAccess(id: Int) {
        val parent = channels.firstOrNull { it.id() == id }?.optJSONObject("privateDiscussion")?.id("parentChannelId") ?: 0
        channels = channels.filterNot { it.id() == id }
        if (channel == id) if (parent > 0 && canViewMessageChannel(parent)) openChannel(parent) else { channel = 0; thread = null; page = "channels"; navigationRevision++ }
    }

    // ── extras ──
    private fun extrasFeature(name: String) = bootstrap.optJSONObject("features")?.optBoolean(name) == true
    /** The account's saved messages and their reminders. */
    val bookmarks = MessageBookmarkState()
    val bookmarksSupported: Boolean get() = extrasFeature("bookmarks")
    val bookmarkRemindersSupported: Boolean get() = bookmarksSupported && extrasFeature("bookmarkReminders")
    /** Notifications that arrived live and are not opened yet, each shaped like its message (id is the message id). */
    var notifications by mutableStateOf(emptyList<JSONObject>())
    /** The account's timed mutes: "channel:N" or "community:N" to an expiry in ms, or null until turned off. */
    var notificationMutes by mutableStateOf(JSONObject())
        private set
    private val notificationScopes = application.getSharedPreferences("notification-scopes", Context.MODE_PRIVATE)
    private var notificationScopeRevision by androidx.compose.runtime.mutableIntStateOf(0)
    val pollReadBudget = PollReadBudget()
    data class PollDraftKey(val account: Long, val channel: Int, val thread: Int?)
    private val pollDrafts = mutableMapOf<PollDraftKey, PollDraftState>()
    private var extrasSession = -1L

    /** Once per session: loads bookmarks and mutes, and follows bookmark changes and new notifications. */
    private val extrasFeeds = scope.launch {
        snapshotFlow { sessionGeneration to loggedIn }.collect { (generation, signedIn) ->
            if (!signedIn) {
                bookmarks.clear(); notifications = emptyList(); notificationMutes = JSONObject()
                return@collect
            }
            if (extrasSession == generation) return@collect
            extrasSession = generation
            runGuarded(generation) {
                rpc.subscribe("bookmarks.onChange") { data -> scope.launch { if (generation == sessionGeneration) bookmarks.apply(jo(data)) } }
                rpc.subscribe("notification") { data -> scope.launch { if (generation == sessionGeneration) receiveNotification(jo(data)) } }
                val saved = jo(rpc.query("bookmarks.list"))
                val data = jo(rpc.query("userData.get"))
                if (generation != sessionGeneration) return@runGuarded
                bookmarks.apply(saved)
                notificationMutes = data.rows("preferences").firstOrNull { it.s("key") == "notificationMutes" }?.optJSONObject("value") ?: JSONObject()
            }
        }
    }

    /** A new notification becomes a notice, with the message tone, unless its scope is muted or set to fewer alerts; a read one stops being one. */
    private fun receiveNotification(event: JSONObject) {
        if (event.s("type") == "read") {
            val ids = event.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty()
            notifications = notifications.filterNot { it.id("notificationId") in ids }
            return
        }
        val row = event.optJSONObject("notification") ?: return
        val channelId = row.id("channelId")
        val communityId = channels.firstOrNull { it.id() == channelId }?.id("communityId") ?: 0
        if (NotificationMutePolicy.muted(notificationMutes, channelId, communityId, System.currentTimeMillis())) return
        val mode = localNotificationMode("channel:$channelId") ?: localNotificationMode("community:$communityId") ?: "all"
        if (mode == "none" || (mode == "mentions" && row.s("kind") !in setOf("mention", "reply", "direct"))) return
        if (row.s("kind") == "mention" && row.s("mentionSource") in setOf("everyone", "role") &&
            localMentionSuppressed(communityId, row.s("mentionSource") == "role")) return
        if (notifications.any { it.id() == row.id("messageId") }) return
        notifications = notifications + obj("id" to row.id("messageId"), "channelId" to channelId, "userId" to row.id("authorId"),
            "content" to row.s("preview"), "createdAt" to row.optLong("createdAt"), "parentMessageId" to row.optInt("parentMessageId"),
            "notificationId" to row.id())
        interactionAudio.play("notification")
    }

    fun notificationBody(row: JSONObject): String = "${user(row.id("authorId")).s("name")}: ${plain(row.s("preview"))}"
    fun inboxFilterLabel(filter: InboxFilter): String = t(filter.zh, filter.en)
    fun fmt(value: String): String =
        value.toLongOrNull()?.let { java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(java.util.Date(it)) } ?: value

    /** Opens the channel a found, saved, pinned or notified message is in and jumps to it (or to its thread's root). */
    fun openSearchResult(message: JSONObject) {
        val channelId = message.id("channelId")
        if (channelId <= 0) return
        openChannel(channelId, userInitiated = true)
        messageJumpId = message.id("parentMessageId").takeIf { it > 0 } ?: message.id()
    }

    suspend fun loadPinnedMessages(channel: Int): List<JSONObject> =
        jo(rpc.query("messages.pinned", obj("channelId" to channel))).rows("messages")

    /** Pins or unpins; the change itself arrives through messages.onChange. True when it was done and [current] still holds. */
    suspend fun updateMessagePin(channel: Int, messageId: Int, pinned: Boolean, explicit: Boolean, current: () -> Boolean): Boolean {
        if (!current()) return false
        rpc.mutate("messages.pin", obj("channelId" to channel, "messageId" to messageId, "pinned" to pinned, "explicit" to explicit))
        return current()
    }

    /** The saved messages, newest first, each {message, createdAt, remindAt, remindedAt}. */
    suspend fun loadBookmarks(): List<JSONObject> {
        val revision = bookmarks.revision
        val account = accountGeneration
        val rows = jo(rpc.query("bookmarks.list")).rows("bookmarks")
        if (account != accountGeneration) throw CancellationException("Account changed")
        bookmarks.loaded(rows.mapNotNull { it.optJSONObject("message")?.id() }.toSet(), revision)
        bookmarks.loadedReminders(rows, revision)
        return rows
    }

    suspend fun setMessageBookmark(id: Int, saved: Boolean): Boolean =
        changeBookmark(id, "bookmarks.set", obj("messageId" to id, "saved" to saved)) { true }

    /** Sets the reminder to [at] (ms), or clears it with null. */
    suspend fun setBookmarkReminder(id: Int, at: Long?, current: () -> Boolean = { true }): Boolean =
        changeBookmark(id, "bookmarks.remind", obj("messageId" to id, "remindAt" to at), current)

    private suspend fun changeBookmark(id: Int, path: String, input: JSONObject, current: () -> Boolean): Boolean {
        if (id in bookmarks.pending) return false
        val account = accountGeneration
        bookmarks.pending += id
        return try {
            val body = jo(rpc.mutate(path, input))
            if (account != accountGeneration) return false
            bookmarks.apply(body)
            current()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        } finally {
            bookmarks.pending -= id
        }
    }

    fun subscribeAttachmentChanges(listener: (Int, Int, org.json.JSONArray) -> Unit): () -> Unit = messageJournal.subscribeAttachments(listener)

    fun pollDraft(key: PollDraftKey): PollDraftState = pollDrafts.getOrPut(key) { PollDraftState() }
    fun discardPollDraft(key: PollDraftKey, state: PollDraftState) { if (pollDrafts[key] === state) pollDrafts.remove(key) }

    /** This device's notification mode for a scope ("all", "mentions", "none"), or null to inherit. */
    fun localNotificationMode(key: String): String? {
        notificationScopeRevision
        return notificationScopes.getString("$ownId:$key", null)
    }

    fun setLocalNotificationMode(key: String, mode: String?) {
        notificationScopes.edit().apply { if (mode == null) remove("$ownId:$key") else putString("$ownId:$key", mode) }.apply()
        notificationScopeRevision++
    }

    fun localMentionSuppressed(community: Int, roleOnly: Boolean): Boolean {
        notificationScopeRevision
        return notificationScopes.getBoolean("$ownId:mentions:$community:$roleOnly", false)
    }

    fun setLocalMentionSuppressed(community: Int, roleOnly: Boolean, suppressed: Boolean) {
        notificationScopes.edit().putBoolean("$ownId:mentions:$community:$roleOnly", suppressed).apply()
        notificationScopeRevision++
    }

    /** Sets ([until] ms, or null until turned off) or removes the scope's mute in the account's notificationMutes preference. */
    suspend fun saveNotificationMute(key: String, until: Long?, remove: Boolean, current: () -> Boolean): Boolean {
        if (!NotificationMutePolicy.validKey(key)) return false
        val account = accountGeneration
        return try {
            val existing = jo(rpc.query("userData.get")).rows("preferences").firstOrNull { it.s("key") == "notificationMutes" }
            val mutes = JSONObject(existing?.optJSONObject("value")?.toString() ?: "{}")
            if (remove) mutes.remove(key) else mutes.put(key, until ?: JSONObject.NULL)
            if (!current()) return false
            val saved = jo(rpc.mutate("userData.savePreference", obj("key" to "notificationMutes", "value" to mutes,
                "expectedRevision" to (existing?.optInt("revision") ?: 0))))
            if (account != accountGeneration) return false
            notificationMutes = saved.optJSONObject("value") ?: mutes
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    // ── social ──
    /** Pending friend requests from the relations: id is the other user, status incoming or outgoing. */
    val requests: List<JSONObject>
        get() = relations.keys().asSequence().filter { relations.s(it) == "incoming" || relations.s(it) == "outgoing" }
            .map { obj("id" to it.toInt(), "status" to relations.s(it)) }.toList()
    /** Changes whenever the loaded social lists are replaced. */
    inner class SocialRevision {
        val revision: Long get() = System.identityHashCode(relations) * 31L + conversations.hashCode() + users.hashCode()
    }
    val social = SocialRevision()
    val customStatusSupported: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("customStatus") == true
    val manualIdlePresenceSupported: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("manualIdlePresence") == true

    /** The group conversation of a channel (the open one by default), or null. */
    fun groupConversation(channelId: Int = channel): JSONObject? =
        conversations.firstOrNull { it.id("channelId") == channelId && it.s("kind") == "group" }

    fun rememberUser(user: JSONObject) {
        if (users.none { it.id() == user.id() }) users = users + user
    }

    /** Keeps the user a direct conversation is opened with among the known users. */
    fun direct(user: JSONObject) = rememberUser(user)

    fun directoryUser(username: String, surface: MessageCollectionSurface): JSONObject? =
        users.firstOrNull { it.s("username") == username }?.takeIf { surface.current() }

    fun avatar(user: JSONObject): String? = fileUrl(user.optJSONObject("avatar"))

    fun conversationAvatar(conversation: JSONObject): String? =
        if (conversation.s("kind") == "group") null else avatar(user(conversation.id("userId")))

    /** Opens a direct or group conversation's channel on the friends tab. */
    fun openConversation(channelId: Int) {
        if (channelId == 0) return
        tab = "friends"
        openChannel(channelId, userInitiated = true)
    }

    fun openConversation(userId: String) {
        userId.toIntOrNull()?.let { openDm(user(it)) }
    }

    /** Opens the direct conversation with the user, starting it on the server when there is none. */
    fun openDm(user: JSONObject) = run(t("打开私信", "Open direct message")) {
        val existing = conversations.firstOrNull { it.s("kind") == "direct" && it.id("userId") == user.id() }
        val channelId = existing?.id("channelId") ?: jo(rpc.mutate("dms.open", obj("userId" to user.id()))).id("channelId")
        if (existing == null) refreshSocial()
        openConversation(channelId)
    }

    /** Closes a conversation: it leaves the list until a new message arrives. */
    suspend fun archiveConversation(conversation: JSONObject) {
        rpc.mutate("dms.archive", obj("channelId" to conversation.id("channelId")))
        refreshSocial()
    }

    fun refreshRelations() = run(t("刷新好友", "Refresh friends")) { refreshSocial() }

    /** Sends relationships.<route> (accept, decline, cancel, unblock, …) for the user. */
    fun changeRelation(route: String, userId: Long) = run(t("更新好友关系", "Update friendship")) {
        rpc.mutate("relationships.$route", obj("userId" to userId))
        refreshSocial()
    }

    fun acceptFriend(userId: Int) = changeRelation("accept", userId.toLong())
    fun cancelFriendRequest(userId: Int) = changeRelation("cancel", userId.toLong())
    fun unblockUser(userId: Long) = changeRelation("unblock", userId)

    /** The user's roles in the shown community other than the default one, highest first. */
    private fun shownRoles(userId: Int, communityId: Int = community): List<JSONObject> {
        val held = memberRows.firstOrNull { it.id() == userId && it.id("communityId") == communityId }?.optJSONArray("roles") ?: return emptyList()
        val ids = (0 until held.length()).map { held.optInt(it) }.toSet()
        return bootstrap.rows("roles").filter { it.id() in ids && it.id("communityId") == communityId && !it.optBoolean("isDefault") }
            .sortedByDescending { it.optInt("position") }
    }

    fun roleNames(userId: Int): String = shownRoles(userId).joinToString(", ") { it.s("name") }
    fun roleColor(userId: Int, communityId: Int): String = displayRoleColor(null, shownRoles(userId, communityId))

    fun setPresence(status: String, current: () -> Boolean) = run(t("在线状态", "Presence")) {
        rpc.mutate("users.setPresence", obj("status" to status))
        if (current()) refreshSocial(current)
    }

    /** Saves the custom status (empty text and emoji clear it); false when the server refused it. */
    suspend fun saveCustomStatus(text: String, emoji: String, expiresAt: Long?, current: () -> Boolean): Boolean = try {
        rpc.mutate("users.setCustomStatus", obj("text" to text, "emoji" to emoji, "expiresAt" to expiresAt))
        if (current()) refreshSocial(current)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /** The signed-in user may read their own login history. */
    fun canViewLoginHistory(): Boolean = loggedIn

    // ── settings ──
    /** The account's drafts and preferences as saved on the server; refreshCloud binds it to the signed-in account. */
    val cloud = CloudUserData(application, rpc)
    /** The account's message notification mode ("all", "mentions" or "none"), saved to the account. */
    var notificationMode by mutableStateOf("all")
        private set
    /** Whether the interface plays its sounds, saved to the account. */
    var interfaceSounds by mutableStateOf(true)
        private set
    /** The settings section shown ("" for all of them, "cloud" for account sync). */
    var settingsSection by mutableStateOf("")
    internal val messageAlerts by lazy { MessageAlerts(application) }
    private var settingsSession = -1L

    @JvmName("changeTheme") fun setTheme(value: String) { theme = value; settings.edit().putString("theme", value).apply(); syncPreference("theme", value) }
    @JvmName("changeLanguage") fun setLanguage(value: String) { language = value; settings.edit().putString("language", value).apply(); syncPreference("language", value) }
    @JvmName("changeReduceMotion") fun setReduceMotion(value: Boolean) { reduceMotion = value; settings.edit().putBoolean("reduceMotion", value).apply() }
    fun setMessageFontSize(size: Float) { fontSize = size; settings.edit().putFloat("messageFontSize", size).apply() }

    private fun syncPreference(key: String, value: Any) { if (loggedIn) run(t("同步设置", "Sync settings")) { saveAccountPreference(key, value) } }

    private fun applyAccountPreference(key: String, value: Any?) {
        when (key) {
            "notifications" -> (value as? String)?.takeIf { it in setOf("all", "mentions", "none") }?.let { notificationMode = it }
            "soundEffects" -> (value as? Boolean)?.let { interfaceSounds = it }
            "theme" -> (value as? String)?.let { theme = it; settings.edit().putString("theme", it).apply() }
            "language" -> (value as? String)?.let { language = it; settings.edit().putString("language", it).apply() }
        }
    }

    /** Each session: registers this device for message alerts, follows them, and loads the account's cloud data. */
    private val settingsFeeds = scope.launch {
        snapshotFlow { sessionGeneration to loggedIn }.collect { (generation, signedIn) ->
            if (!signedIn) { notificationMode = "all"; interfaceSounds = true; settingsSection = ""; return@collect }
            if (settingsSession == generation) return@collect
            settingsSession = generation
            val account = ownId
            runGuarded(generation) {
                rpc.subscribe("notifications.onPush") { data ->
                    scope.launch { if (generation == sessionGeneration) BackgroundNotificationReceiver.onMessage(application, jo(data), account, messageAlerts) }
                }
                BackgroundNotificationReceiver.updateInstallation(this@InoriModel, null)
                refreshCloud()
            }
        }
    }

    /** The open channel's composer text is kept as the account's draft; opening a channel takes its saved draft. */
    private val cloudDrafts = scope.launch {
        var shown: Pair<Int, Int>? = null
        var saving: Job? = null
        snapshotFlow { Triple(channel, thread?.id() ?: 0, composer) }.collect { (target, parent, text) ->
            if (loggedIn && shown != target to parent) saving = null else saving?.cancel()
            if (!loggedIn || !cloud.enabled || target == 0) { shown = null; return@collect }
            if (shown != target to parent) {
                shown = target to parent
                if (text.isBlank()) { cloudDraft(target, parent)?.s("content")?.takeIf { it.isNotEmpty() }?.let { composer = it }; return@collect }
            }
            if (text.isEmpty() && cloudDraft(target, parent) == null) return@collect
            val generation = sessionGeneration
            // Only the wait before a save is cancelled by a newer edit: a save sent waits for its answer, so its revision is kept.
            saving = scope.launch {
                delay(800)
                withContext(NonCancellable) {
                    cloud.queue(target, parent, text, "")
                    runGuarded(generation) { cloud.flush() }
                }
            }
        }
    }

    private fun cloudDraft(target: Int, parent: Int): JSONObject? =
        (cloud.pendingDrafts() + cloud.snapshot.rows("drafts")).firstOrNull { it.id("channelId") == target && it.id("parentMessageId") == parent }

    /** Binds the cloud copy to this account, loads it, applies the saved preferences and sends the drafts waiting here. */
    suspend fun refreshCloud() {
        val account = accountGeneration
        cloud.bind("${rpc.storageOrigin}#$ownId")
        val data = jo(rpc.query("userData.get"))
        if (account != accountGeneration) return
        cloud.apply(data)
        cloud.snapshot.rows("preferences").forEach { applyAccountPreference(it.s("key"), it.opt("value")) }
        if (composer.isEmpty()) cloudDraft(channel, thread?.id() ?: 0)?.s("content")?.let { composer = it }
        cloud.flush()
    }

    /** Saves a preference to the account and applies it here. */
    suspend fun saveAccountPreference(key: String, value: Any) {
        val account = accountGeneration
        if (!cloud.enabled) refreshCloud()
        cloud.savePreference(key, value)
        if (account == accountGeneration) applyAccountPreference(key, value)
    }

    /** Settles a draft conflict: keepLocal overwrites the account's copy, otherwise the open composer takes it. */
    suspend fun resolveCloudDraft(channel: Int, parent: Int, keepLocal: Boolean) {
        val saved = cloud.resolve(channel, parent, keepLocal) ?: return
        if (!keepLocal && channel == this.channel && parent == (thread?.id() ?: 0)) composer = saved.s("content")
    }

    // ── community ──
    private var sheetClose: () -> Unit = {}

    /** Reloads the structure and shows the community; with [revision] navigation counts as changed. */
    suspend fun browse(id: Int, revision: Boolean = false) {
        refreshStructure()
        if (communities.none { it.id() == id }) return
        community = id; tab = "home"; page = "channels"
        if (revision) navigationRevision++
    }

    /** Reloads the structure and opens the community while [current] holds; false when it did not. */
    suspend fun refreshAndOpenCommunity(id: Int, current: () -> Boolean): Boolean {
        refreshLinkedStructure(current) ?: return false
        if (!current() || communities.none { it.id() == id }) return false
        setCommunity(id)
        return true
    }

    /** Sends a mutation; a failure is shown and given back as a result that is not ok. */
    suspend fun sendApi(path: String, input: JSONObject): ApiResult = try {
        ApiResult(true, jo(rpc.mutate(path, input)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(failureText(this, e))
        ApiResult(false, obj("message" to e.message))
    }

    /** The sheet that opened last registers how it closes; closeSheet closes it. */
    fun onCloseSheet(close: () -> Unit) { sheetClose = close }
    fun closeSheet() = sheetClose()

    // ── channels ──
    /** The last channel-management notice ("Channel updated", "Channel deleted"). */
    var message by mutableStateOf("")

    /** Ids of a category's channels in their shown order (position, then id), private discussions left out. */
    fun channelOrder(community: Int, categoryId: Int?): List<Int> = channels
        .filter { it.id("communityId") == community && it.id("categoryId") == (categoryId ?: 0) && !it.optBoolean("isDm") && it.optJSONObject("privateDiscussion") == null }
        .sortedWith(compareBy<JSONObject>({ it.optInt("position") }, { it.id() })).map { it.id() }

    /** Saves a category's new channel order ([moved] is the dragged channel), then reloads the structure. */
    suspend fun reorderChannels(ids: List<Int>, moved: Int, categoryId: Int?) {
        val before = channelOrder(community, categoryId)
        rpc.mutate("channels.reorder", obj("categoryId" to categoryId, "channelIds" to org.json.JSONArray(ids), "expectedChannelIds" to org.json.JSONArray(before)))
        refreshStructure()
    }

    /** Deletes a channel and reloads the structure; the result completes once both are done. */
    fun deleteLatestChannel(id: Int): kotlinx.coroutines.Deferred<Unit> = scope.async {
        rpc.mutate("channels.delete", obj("channelId" to id))
        refreshStructure()
    }


    // ── events ──
    private val eventChanges = androidx.compose.runtime.mutableStateMapOf<Int, Long>()
    private var eventChangeSession = -1L

    /**
     * A marker per community that changes whenever its events change on the server; the first read
     * in each session subscribes to communityEvents.onChange.
     */
    val communityEventChanges: Map<Int, Long>
        get() {
            val generation = sessionGeneration
            if (connectionOnline && eventChangeSession != generation) {
                eventChangeSession = generation
                scope.launch {
                    try {
                        rpc.subscribe("communityEvents.onChange") { data ->
                            scope.launch { if (generation == sessionGeneration) jo(data).id("communityId").let { eventChanges[it] = (eventChanges[it] ?: 0L) + 1 } }
                        }
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { if (generation == sessionGeneration) eventChangeSession = -1L }
                }
            }
            return eventChanges
        }

    // ── voice ──
    /** The engine's connection state, as "中文 / English"; displayedVoiceState picks the language. */
    private var voiceState by mutableStateOf("")
    val displayedVoiceState: String get() = voiceState.split(" / ").let { if (it.size == 2) t(it[0], it[1]) else voiceState }
    val voice: VoiceEngine = VoiceEngine(
        application, rpc,
        state = { voiceState = it },
        error = { setError(it) },
        ownUserId = { ownId },
        recover = { recoverVoice() },
        inputMuted = { effectiveMicMuted },
        localAudioLevel = { localAudio.get(it) },
        audioFocusChanged = { granted -> scope.launch { applyAudioFocus(granted) } },
        canShareScreen = { screenSharingAllowed(bootstrap, user(ownId), voice.current) },
        hasAdvancedScreen = { true },
    )
    internal val interactionAudio by lazy { InteractionAudio(application) }
    val localAudio = LocalAudioPreferences(settings, { LocalAudioRealm(localAudioRealm(rpc.storageOrigin).origin) }, { ownId })
    internal val ptt = PushToTalkState(settings.getBoolean("pushToTalk", false))
    var pushToTalkReleaseDelayMs by mutableStateOf(settings.getInt("pushToTalkReleaseDelay", 300))
        private set
    /** The microphone is closed by a manual mute, by deafen, or by push to talk while not held. */
    val effectiveMicMuted: Boolean get() = ptt.microphoneMuted(muted, deafened)
    /** Changes whenever the private call shown changes. */
    var callSelectionRevision by mutableLongStateOf(0L)
        private set
    internal val pendingCallStarts = mutableStateMapOf<String, Boolean>()
    internal val pendingCallAccepts = mutableStateMapOf<String, Boolean>()
    val startingPrivateCall: Boolean get() = pendingCallStarts.isNotEmpty()
    val acceptingPrivateCall: Boolean get() = pendingCallAccepts.isNotEmpty()
    val callsAvailable: Boolean get() = bootstrap.optJSONObject("features")?.optBoolean("privateCalls") == true
    /** Whose shared screen is shown: the watched member, or the publisher of the watched advanced screen. */
    val screenOwner: Int get() = voice.watchedMemberId.takeIf { it != 0 } ?: voice.watchedAdvancedScreen?.publisherId ?: 0

    // Each new session subscribes to private calls, and a call still joined is rejoined.
    private val voiceSessions = scope.launch {
        snapshotFlow { sessionGeneration }.collect { generation ->
            if (!loggedIn) {
                if (voiceChannel != 0) { voice.close(); clearVoiceChannel() }
                privateCall = null
                return@collect
            }
            runGuarded(generation) { rpc.subscribe("calls.onChange") { scope.launch { receiveCallIfCurrent(generation, it) } } }
            if (voiceChannel != 0) recoverVoice()
        }
    }
    // Remote members joining or leaving the joined channel play their tones.
    private val voiceTones = scope.launch {
        var previous: Set<String>? = null
        var channel = 0
        snapshotFlow { voiceChannel to voiceMap.optJSONObject(voiceChannel.toString())?.optJSONObject("users")?.keys()?.asSequence()?.toSet().orEmpty() }.collect { (joined, users) ->
            val before = previous
            if (joined != 0 && joined == channel && before != null) {
                val others = users - ownId.toString()
                if ((others - before).isNotEmpty()) interactionAudio.play("remote_join")
                else if ((before - ownId.toString() - users).isNotEmpty()) interactionAudio.play("remote_leave")
            }
            channel = joined
            previous = users
        }
    }

    // Connects the engine to the channel and records it as the joined one.
    private suspend fun connectVoice(target: Int) {
        try {
            voice.join(target, muted, deafened, false)
        } catch (e: Exception) {
            voice.close()
            throw e
        }
        voiceChannel = target
        voiceSelectionRevision++
        VoiceService.start(application, t("语音通话中", "In a voice call"), channels.firstOrNull { it.id() == target }?.s("name").orEmpty())
        refreshStructure()
    }

    private fun clearVoiceChannel() {
        if (page == "voice") setPage("channels")
        voiceChannel = 0
        voiceSelectionRevision++
    }

    /** Rejoins the joined channel after the link or the transports were lost. */
    private fun recoverVoice() {
        val target = voiceChannel
        if (target == 0 || !loggedIn) return
        run(t("恢复语音", "Recover voice")) { if (voiceChannel == target && rpc.connected) voice.join(target, muted, deafened, true) }
    }

    /** Leaves the joined voice channel: tells the server, tears the engine down and plays the leave tone. */
    suspend fun leaveVoice() {
        if (voiceChannel == 0) return
        try { leaveVoiceIfConnected() } finally {
            voice.close()
            clearVoiceChannel()
            interactionAudio.play("leave")
        }
        refreshStructure()
    }

    // Tells the server the microphone, sound and camera flags the channel list shows.
    private fun sendVoiceState() {
        if (voiceChannel == 0) return
        val target = voiceChannel
        run(t("更新语音状态", "Update voice state")) {
            if (voiceChannel == target) rpc.mutate("voice.updateState", obj("micMuted" to effectiveMicMuted, "soundMuted" to deafened))
        }
    }

    fun toggleMute() {
        // Unmuting while deafened also undeafens, since a deafened user cannot speak.
        if (muted || deafened) { muted = false; if (deafened) { deafened = false; voice.deafen(false) } } else muted = true
        if (muted) ptt.release()
        applyMicrophoneGate()
        interactionAudio.play(if (muted) "mute" else "unmute")
        sendVoiceState()
    }

    fun toggleDeafen() {
        deafened = !deafened
        voice.deafen(deafened)
        if (deafened) ptt.release()
        applyMicrophoneGate()
        interactionAudio.play(if (deafened) "deafen" else "undeafen")
        sendVoiceState()
    }

    fun applyMicrophoneGate() = voice.mute(effectiveMicMuted)

    fun setLocalAudio(userId: Int, level: LocalAudioLevel) {
        localAudio.set(userId, level)
        voice.refreshUserVolume(userId)
    }

    fun setPushToTalk(enabled: Boolean) {
        ptt.mode(enabled)
        settings.edit().putBoolean("pushToTalk", enabled).apply()
        applyMicrophoneGate()
        sendVoiceState()
    }

    fun setPushToTalkReleaseDelay(ms: Int) {
        pushToTalkReleaseDelayMs = ms.coerceIn(0, 2000)
        settings.edit().putInt("pushToTalkReleaseDelay", pushToTalkReleaseDelayMs).apply()
    }

    /** Opens the microphone while push to talk is held; a manual mute or deafen keeps it closed. */
    fun pressToTalk() {
        ptt.press(voiceChannel != 0 && !muted && !deafened)
        applyMicrophoneGate()
    }

    /** A normal release keeps the microphone open for the release delay; any other release closes it at once. */
    fun releaseToTalk(released: Boolean = false) {
        val ticket = if (released) ptt.beginRelease() else null
        if (ticket == null) {
            ptt.release()
            applyMicrophoneGate()
            return
        }
        scope.launch {
            delay(pushToTalkReleaseDelayMs.toLong())
            if (ptt.finishRelease(ticket)) applyMicrophoneGate()
        }
    }

    fun stopPushToTalkForBackground() {
        ptt.release()
        applyMicrophoneGate()
    }

    fun watchMember(userId: Int) {
        if (userId == ownId || voiceChannel == 0) return
        run(t("查看共享", "Watch share")) { if (voice.watchedMemberId == userId) voice.stopWatch(userId) else voice.watch(userId) }
    }

    fun stopWatchingShare(userId: Int) = run(t("停止查看", "Stop watching")) { voice.stopWatch(userId) }

    fun watchAdvancedScreen(sessionId: String) {
        val screen = voice.advancedScreens.firstOrNull { it.id == sessionId } ?: return
        run(t("查看高级共享", "Watch advanced share")) { voice.watchAdvanced(screen) }
    }

    // ── private calls ──
    fun startPrivateCall() = run(t("语音通话", "Voice call")) { startPrivateCall(MediaPermissionContext(this)) }
    fun acceptPrivateCall() = run(t("接听", "Answer")) { acceptPrivateCall(MediaPermissionContext(this)) }

    internal fun callAcceptKey(call: JSONObject): String = "$accountGeneration:${call.s("id")}"
    internal fun receiveCallCurrent(account: Long, callId: String): Boolean = account == accountGeneration && privateCall?.s("id") == callId

    internal suspend fun ensureConnected() {
        if (!rpc.connected) connect(rpc.token, true)
    }

    /**
     * Shows a call as the server reports it: a ringing or active call replaces the shown one, and
     * an active call with its voice channel connects to it; an ended call closes the dialog and
     * leaves its channel.
     */
    internal suspend fun receiveCall(call: JSONObject) {
        val id = call.s("id")
        val ended = call.s("state") !in setOf("ringing", "active")
        val shown = privateCall
        if (shown != null && shown.s("id") != id && ended) return
        if (shown?.s("id") != id) callSelectionRevision++
        if (ended) {
            privateCall = null
            if (voiceChannel != 0 && voiceChannel == shown?.id("channelId")) leaveVoice()
            return
        }
        privateCall = call
        val target = call.id("channelId")
        // The accept's reply and the pushed change both bring the active call: only the first connects.
        if (call.s("state") == "active" && target > 0 && voiceChannel != target && (shown?.s("id") != id || shown.s("state") != "active")) {
            val account = accountGeneration
            connectVoice(target)
            if (!receiveCallCurrent(account, id)) leaveVoice()
        }
    }

    /** Declines a ringing call or hangs up an active one. */
    fun endPrivateCall() {
        val call = privateCall ?: return
        run(t("挂断", "Hang up")) {
            val ended = jo(rpc.mutate("calls.end", obj("callId" to call.s("id"))))
            if (privateCall?.s("id") == call.s("id")) receiveCall(ended)
        }
    }

    // ── screen ──
    /** True while the caller is current and the same account, voice selection and watched owner hold. */
    fun stopWatchingShareCurrentRequest(stillCurrent: () -> Boolean, owner: Int, accountGeneration: Long, revision: Long): Boolean =
        stillCurrent() && this.accountGeneration == accountGeneration && voiceSelectionRevision == revision && screenOwner == owner

    // ── media ──
    /** An attachment resolved again on the server: its file carries a current address. */
    class ResolvedAttachment(val origin: Triple<Int, Int, Int>, val file: JSONObject)
    /** Attachments (message, channel, file) the server no longer gives out, with the account that learned it. */
    private val unavailableAttachments = mutableStateMapOf<Triple<Int, Int, Int>, Long>()

    /** Whether the attachment's message, channel or file can no longer be read by this account (known once the structure is loaded). */
    fun attachmentSourceUnavailable(origin: Triple<Int, Int, Int>): Boolean =
        unavailableAttachments[origin] == accountGeneration || (loggedIn && channels.isNotEmpty() && !canViewMessageChannel(origin.second))

    /** Follows the attachment through the message change journal; the watch flags its removal. */
    internal fun watchAttachmentSource(origin: Triple<Int, Int, Int>): MessageChangeJournal.AttachmentWatch = messageJournal.watchAttachment(origin)
    internal fun unwatchAttachmentSource(watch: MessageChangeJournal.AttachmentWatch) = messageJournal.unwatchAttachment(watch)

    /**
     * Asks the server for the attachment again (attachments.renew), which renews an expired access
     * token; a message or file the server no longer gives out marks the source unavailable.
     */
    suspend fun resolveMessageAttachment(origin: Triple<Int, Int, Int>, current: () -> Boolean): ResolvedAttachment {
        val account = accountGeneration
        val body = try {
            jo(rpc.query("attachments.renew", obj("messageId" to origin.first, "channelId" to origin.second, "fileId" to origin.third)))
        } catch (e: RpcFailure) {
            if (e.code in setOf("NOT_FOUND", "FORBIDDEN") && account == accountGeneration) unavailableAttachments[origin] = account
            throw e
        }
        if (account != accountGeneration || !current()) throw CancellationException("Attachment owner expired")
        return ResolvedAttachment(origin, body.optJSONObject("file") ?: throw AttachmentUnavailableException())
    }

    /** The address to play: a token-protected one is renewed, any other is used as it stands. */
    suspend fun freshAttachment(address: String, attachment: ChatWire.Attachment): String {
        if (android.net.Uri.parse(address).getQueryParameter("accessToken") == null) return address
        val origin = Triple(attachment.messageIdValue.high, attachment.messageIdValue.low, attachment.index)
        return fileUrl(resolveMessageAttachment(origin) { loggedIn }.file) ?: throw AttachmentUnavailableException()
    }
}
