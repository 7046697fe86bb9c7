package com.calvetec.pushNotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.calvetec.shareme.R
import com.calvetec.shareme.activity.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Push messages: App subscribes the install to its topic at start; a message that arrives is shown
 * as a notification (title and body from the message's notification, else from its data) that opens
 * MainActivity on its Feeds tab.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /** Subscribes to the topic, or unsubscribes from it when [remove] is true. */
    fun addTopics(context: Context, topicName: String, remove: Boolean) {
        if (remove) FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
        else FirebaseMessaging.getInstance().subscribeToTopic(topicName)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body = message.notification?.body ?: message.data["body"] ?: message.data["message"]
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isNotification", true)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.applogo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            .build()
        manager.notify(message.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL = "push"
    }
}
