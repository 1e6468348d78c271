/*
 * Builds the ordered list of permission keys a channel shows and turns permission keys and
 * presence values into display text, passing a Chinese and an English string to m.t for each known
 * value.
 */
package chat.inorivoice.android

/**
 * Keys always come in this order: viewing and sending, then the optional poll key, the four voice
 * keys, the private-thread pair and the event pair; for example, polls = true with the other flags
 * left at their defaults gives seven keys, with CREATE_POLLS third.
 */
fun channelPermissionKeys(
    polls: Boolean,
    events: Boolean = false,
    privateThreads: Boolean = false,
) = listOf("VIEW_CHANNEL", "SEND_MESSAGES") +
    (if (polls) listOf("CREATE_POLLS") else emptyList()) +
    listOf("JOIN", "SPEAK", "SHARE_SCREEN", "WEBCAM") +
    (if (privateThreads) listOf("CREATE_PRIVATE_THREADS", "MANAGE_THREADS") else emptyList()) +
    (if (events) listOf("CREATE_EVENTS", "MANAGE_EVENTS") else emptyList())

fun permissionLabel(m: InoriModel, key: String): String = when (key) {
    "MANAGE_INVITES" -> m.t("管理邀请", "Manage invites")
    "WEBCAM" -> m.t("使用摄像头", "Use camera")
    "MANAGE_CHANNELS" -> m.t("管理频道", "Manage channels")
    "MANAGE_SETTINGS" -> m.t("管理服务器设置", "Manage server settings")
    "SEND_MESSAGES" -> m.t("发送消息", "Send messages")
    "MANAGE_THREADS" -> m.t("管理讨论串", "Manage discussions")
    "CREATE_EVENTS" -> m.t("创建活动", "Create events")
    "MANAGE_ROLES" -> m.t("管理身份组", "Manage roles")
    "MANAGE_USERS" -> m.t("管理成员", "Manage members")
    "MENTION_EVERYONE" -> m.t("提及全体成员", "Mention everyone")
    "JOIN" -> m.t("加入语音", "Connect to voice")
    "SPEAK" -> m.t("语音发言", "Speak")
    "SHARE_SCREEN" -> m.t("共享屏幕", "Share screen")
    "MANAGE_CATEGORIES" -> m.t("管理分类", "Manage categories")
    "VIEW_CHANNEL" -> m.t("查看频道", "View channels")
    "CREATE_POLLS" -> m.t("创建投票", "Create polls")
    "CREATE_PRIVATE_THREADS" -> m.t("创建私密讨论串", "Create private discussions")
    "MOVE_MEMBERS" -> m.t("移动语音成员", "Move members")
    "MANAGE_MESSAGES" -> m.t("管理消息", "Manage messages")
    "MANAGE_EMOJIS" -> m.t("管理表情", "Manage emoji")
    "MANAGE_EVENTS" -> m.t("管理活动", "Manage events")
    "PIN_MESSAGES" -> m.t("置顶消息", "Pin messages")
    "MANAGE_CHANNEL_PERMISSIONS" -> m.t("管理频道权限", "Manage channel permissions")
    else -> key.lowercase().replace('_', ' ')
}

/**
 * Anything unrecognized, including an empty string, shows as offline, and "idle" and "away" share
 * one label.
 */
fun statusLabel(m: InoriModel, value: String): String = when (value) {
    "online" -> m.t("在线", "Online")
    "idle", "away" -> m.t("离开", "Idle")
    "dnd" -> m.t("请勿打扰", "Do not disturb")
    else -> m.t("离线", "Offline")
}
