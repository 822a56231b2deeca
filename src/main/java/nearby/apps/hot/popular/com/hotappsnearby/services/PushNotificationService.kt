/*
 * Receives Firebase Cloud Messaging messages and shows each one as a system notification that
 * opens MainActivity. onMessageReceived first makes sure the "message" channel exists. It then
 * reads the title and body from the message's notification part, falling back to defaults when
 * they are absent. Both go, with the data map, to showNotification, which copies "subscribe" and
 * "tab" into the launch intent. Every notification uses id 0, so each new one replaces the last.
 */
package nearby.apps.hot.popular.com.hotappsnearby.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import nearby.apps.hot.popular.com.hotappsnearby.R
import nearby.apps.hot.popular.com.hotappsnearby.activities.MainActivity

class PushNotificationService : FirebaseMessagingService() {
    /**
     * Lazy, so the system service is fetched only once the service's context is attached.
     */
    private val notificationManager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val defaultSoundUri: Uri by lazy { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Runs for every message; creating a channel with an id that already exists does not add a
        // second channel.
        createChannel()

        val title = remoteMessage.notification?.title ?: "Hot Apps Nearby"
        // A message without a notification body, data-only ones included, shows an empty text.
        val body = remoteMessage.notification?.body ?: ""
        val data = remoteMessage.data

        showNotification(title, body, data)
    }

    private fun showNotification(title: String, body: String, data: Map<String, String>) {

        val intent = Intent(this, MainActivity::class.java)
        data.get("subscribe")?.let { intent.putExtra("subscribe", it) }
        data.get("tab")?.let { intent.putExtra("tab", it) }
        // With SINGLE_TOP, an instance of MainActivity already on top of the task gets the intent
        // through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with ONE_SHOT means the intent can be sent only once; UPDATE_CURRENT
        // gives it the extras of the latest message.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Must match the id created in createChannel; on Android O and later, a notification
        // posted to a missing channel is not shown.
        val channelID = "message"

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, channelID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun createChannel() {
        // Check if device's Android version is Oreo or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any failure is caught and ignored, and the notification is still posted afterwards.
            try {
                notificationManager.createNotificationChannel(
                    NotificationChannel("message", "New message on Hot Apps Nearby", NotificationManager.IMPORTANCE_DEFAULT)
                )
            } catch (e: Exception) {
            }
        }
    }
}
