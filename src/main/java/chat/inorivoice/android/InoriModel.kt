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
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
            if (remember) session.edit().putString("token", token).apply()
            else session.edit().remove("token").apply()
            connect(token, false)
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
        refreshStructure()
        refreshSocial()
        subscribeChanges(generation)
        if (page == "chat" && channel != 0) loadMessages()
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
            role.id("communityId") == community && (role.optBoolean("everyone") || role.id() in mine) &&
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

    private fun applyStructure(body: JSONObject) {
        communities = body.rows("communities")
        categories = body.rows("categories")
        channels = body.rows("channels")
        memberRows = body.rows("members")
        roles = body.rows("roles")
        voiceMap = body.optJSONObject("voice") ?: JSONObject()
        pollAccessRevision++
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
        rpc.subscribe("messages.onChange") { data ->
            scope.launch { if (generation == sessionGeneration) receiveMessageChange(jo(data)) }
        }
        rpc.subscribe("communities.onChange") {
            scope.launch { if (generation == sessionGeneration) runGuarded(generation) { refreshStructure() } }
        }
        rpc.subscribe("relationships.onChange") {
            scope.launch { if (generation == sessionGeneration) runGuarded(generation) { refreshSocial() } }
        }
    }

    private fun receiveMessageChange(change: JSONObject) {
        val message = change.optJSONObject("message") ?: return
        if (message.id("channelId") != channel || thread != null) return
        messages = when (change.s("type")) {
            "created" -> if (messages.any { it.id() == message.id() }) messages else messages + message
            "deleted" -> messages.filterNot { it.id() == message.id() }
            else -> messages.map { if (it.id() == message.id()) message else it }
        }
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
    var composer by mutableStateOf("")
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
                rpc.mutate("messages.send", obj("channelId" to target, "content" to text))
                if (target == channel && composer.trim() == text) composer = ""
            } finally {
                sending = false
            }
        }
    }

    // ── navigation ──

    // ── chat ──

    // ── threads ──

    // ── extras ──

    // ── social ──

    // ── settings ──

    // ── community ──

    // ── channels ──

    // ── events ──

    // ── voice ──
    /** The engine's connection state, as "中文 / English"; displayedVoiceState picks the language. */
    private var voiceState by mutableStateOf("")
    val displayedVoiceState: String get() = voiceState.split(" / ").let { if (it.size == 2) t(it[0], it[1]) else voiceState }
    val voice = VoiceEngine(
        application, rpc,
        state = { voiceState = it },
        error = { setError(it) },
        ownUserId = { ownId },
        recover = { recoverVoice() },
        inputMuted = { effectiveMicMuted },
        localAudioLevel = { localAudio.get(it) },
        audioFocusChanged = { granted -> scope.launch { applyAudioFocus(granted) } },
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

    /** The open conversation when it is a group, for a group call. */
    internal fun groupConversation(): JSONObject? = conversations.firstOrNull { it.id() == channel && it.s("kind") == "group" }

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
        if (call.s("state") == "active" && target > 0 && voiceChannel != target) {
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

    // ── media ──
}
