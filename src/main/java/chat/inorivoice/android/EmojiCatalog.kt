/*
 * The emoji picker's catalog: each emoji with its Chinese name, English keywords and group, in
 * the order the picker shows them.
 */
package chat.inorivoice.android

import android.content.Context

data class MobileEmoji(val glyph: String, val name: String, val keywords: String, val group: String)

object EmojiCatalog {
    private val rows = """
笑脸与情感|😀 大笑 grin smile|😂 笑哭 joy laugh tears|🙂 微笑 slight smile|😉 眨眼 wink|😍 花痴 heart eyes love|🤔 思考 thinking|😢 哭 cry sad|😡 生气 angry|😮 惊讶 wow surprised|😴 困 sleep|🥳 庆祝 party|😎 酷 cool sunglasses
人物与手势|👍 赞 thumbs up like|👎 踩 thumbs down|👏 鼓掌 clap|🙏 拜托 pray thanks|👋 挥手 wave hello|💪 加油 strong|👀 看 eyes look|🤝 握手 handshake|✌️ 胜利 victory peace
动物与自然|🐱 猫 cat|🐶 狗 dog|🐼 熊猫 panda|🌸 樱花 blossom flower|🌙 月亮 moon|⭐ 星星 star|🔥 火 fire hot|🌈 彩虹 rainbow
食物与饮料|🍎 苹果 apple|🍰 蛋糕 cake|🍵 茶 tea|☕ 咖啡 coffee|🍜 面 noodles ramen|🍺 啤酒 beer
旅行与地点|🚀 火箭 rocket|✈️ 飞机 plane|🏠 房子 home house|🗻 富士山 mountain
活动|🎉 彩带 tada party|🎮 游戏 game|⚽ 足球 soccer|🎵 音乐 music|🏆 奖杯 trophy
物品|💡 灯泡 idea bulb|📌 图钉 pin|📎 回形针 paperclip|🔔 铃 bell|🎁 礼物 gift|📷 相机 camera
符号|❤️ 红心 heart love|✅ 完成 check done|❌ 错 cross no|❓ 问号 question|❗ 感叹号 exclamation|💯 满分 hundred|⚠️ 警告 warning
旗帜|🏳️ 白旗 white flag|🏁 终点 chequered finish|🚩 红旗 red flag
""".trim()

    /** The catalog's emoji, grouped as listed above. */
    fun load(context: Context): List<MobileEmoji> = rows.lines().flatMap { line ->
        val parts = line.split('|')
        parts.drop(1).map { entry ->
            val words = entry.split(' ')
            MobileEmoji(words[0], words.getOrElse(1) { "" }, words.drop(2).joinToString(" "), parts[0])
        }
    }
}
