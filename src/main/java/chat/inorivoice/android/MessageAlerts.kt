/*
 * Shows message alerts as system notifications: one per account and message (tagged with the
 * account, keyed by the message id), in the "messages" channel or, when silent, in a quiet one.
 * Tapping an alert opens the app.
 */
package chat.inorivoice.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal class MessageAlerts(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    init {
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
        manager.createNotificationChannel(NotificationChannel(QUIET, "Messages (silent)", NotificationManager.IMPORTANCE_LOW))
    }

    fun show(message: JSONObject, title: String, silent: Boolean, accountId: Int) {
        val open = PendingIntent.getActivity(
            context, message.id(),
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val alert = Notification.Builder(context, if (silent) QUIET else CHANNEL)
            .setSmallIcon(R.drawable.inori_icon)
            .setContentTitle(title)
            .setContentText(message.s("content"))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify("account:$accountId", message.id(), alert)
    }

    private companion object {
        const val CHANNEL = "messages"
        const val QUIET = "messages-quiet"
    }
}
